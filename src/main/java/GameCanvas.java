/*
 * Runs a scrolling shooter on a fixed 176 by 208 full-screen canvas. A background thread advances
 * counters about every 120 ms and requests a repaint, and paint draws whichever screen gameState
 * selects. During play, renderGame runs the spawn timeline in updateGame and then calls methods
 * that each move, collide and draw one group of objects, scenery first and the HUD last, so later
 * groups cover earlier ones. Objects sit in hand-linked lists reached from head fields, and
 * collisions are found by indexing the shared GameData grids by pixel position. keyPressed keeps a
 * direction bitmask in inputMask and drives most screen changes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements Runnable so the same object is both the canvas and the body of the frame thread that
 * showNotify starts.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Created by showNotify only while this field is null, so bringing the canvas back to the
     * foreground does not start a second frame loop.
     */
    Thread gameThread;
    /**
     * Condition of the outer loop in run; initGame sets it to true before the thread is started.
     */
    boolean running;
    boolean redrawNeeded;
    boolean gameStarted;
    /**
     * Set by drawTitle once titleTimer passes 60. Until then, keys on the title screen only update
     * inputMask and do not leave the title.
     */
    boolean introDone;
    boolean soundReady;
    /**
     * Play-time frame counter. run increments it only while gameState is 6, and the GameData spawn
     * times are compared against it in units of 10 ticks. A value of zero also marks that no game
     * is in progress, which the main menu and its key handler use to choose between the first-run
     * item list and the in-game item list.
     */
    int gameTick = 0;
    /**
     * Fixed in initGame at 176 by 208. Many literals assume these sizes, such as 88 for the
     * horizontal centre and 175 and 207 for the last column and row of the play area.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Screen selector read by paint and keyPressed: -1 title, 0 main menu, 3 and 4 text screens, 5
     * character story select, 6 play, 7 shop, 8 mission failed, 9 stage cleared. paint draws
     * nothing for any other value.
     */
    int gameState = -1;
    /**
     * Newest live enemy. New enemies are linked in front, so from this node the head field leads
     * to older enemies and tail leads back to newer ones; updateEnemies walks the list through
     * head.
     */
    PathMover enemyHead;
    /**
     * Each hill field holds only the latest obstacle from its own spawn table. A new spawn
     * replaces the reference, and drawGround drops it once it leaves its wide bounds.
     */
    Piece hillOne;
    Piece hillTwo;
    Piece hillThree;
    /**
     * Shop building. updatePlayer switches to the shop screen on any frame where the player's 8-px
     * cell in gridSprites holds this piece.
     */
    Piece shopPiece;
    /**
     * Newest background tree; older trees are reached through prev and newer ones through next.
     */
    Enemy treeHead;
    /**
     * At most one fountain exists at a time. Kind TYPE_101 restores the player's health and
     * TYPE_102 speeds up powerCharge, both within 80 px of it.
     */
    private Piece fountain;
    /**
     * Read positions in GameData.hillSpawnsOne, Two and Three. Each advances by 3 per spawn
     * because those tables hold triples of time, coordinate and kind.
     */
    private int spawnIndexA = 0;
    private int spawnIndexB = 0;
    private int spawnIndexC = 0;
    int pendingSpawns = 0;
    int maxSlots = 3;
    int maxBombs = 4;
    /**
     * Vertical pixel shift added to every line drawWrappedText draws. Auto-scrolling text
     * decreases it by one per frame, and the up and down keys on screen 3 move it by 20.
     */
    int textScroll = 0;
    /**
     * Which confirm button the shop highlights; only a confirm while it is true spends materials
     * and raises a level.
     */
    private boolean buyOnLeft;
    /**
     * Frame counter that run advances in every state, wrapping to 0 after 50000. It times the
     * title sequence, and its parity makes the menu cursor shift back and forth.
     */
    int titleTimer = 0;
    /**
     * Countdown driving the opening animations of the menu, story, fail and clear screens. Several
     * key handlers ignore input until it reaches 0, so a key pressed as a screen appears cannot
     * skip it.
     */
    int screenTimer = 10;
    /**
     * Cursor row shared by the main menu and the shop; leaving the shop resets it to 0.
     */
    int menuIndex = 0;
    int secondTimer = 0;
    /**
     * Index of the next enemy group into the current stage's rows of sequenceTable, spacingsA,
     * trackTable and durationsTable.
     */
    int enemyGroupIndex = 0;
    /**
     * Chosen character, 0 to 2. It selects which third of playerSprite and headIcon is shown, the
     * story text, the imgplayer resource loaded for play, and how the special attack behaves.
     */
    int playerRole;
    int stageIndex;
    int groundOffsetX;
    int groundOffsetY;
    /**
     * Direction bits for the scrolling scenery: 1 down, 2 up, 4 right, 8 left. updateGame sets 1
     * before tick 800 and then 4 or 8 depending on the stage.
     */
    int scrollMode;
    /**
     * Lives including the one in use. The HUD shows lives - 1, and reaching 0 opens the fail
     * screen.
     */
    int lives;
    /**
     * Sideways speed, in 25ths of a pixel per move, given to upgraded shots of player type 1.
     * updateGame keeps it between -16 and 16 in steps of 4.
     */
    int aimOffset;
    /**
     * Frame width in pixels for enemy types 1 to 6, indexed by abs(type) - 1.
     */
    int[] enemyFrameWidths = {20, 16, 23, 42, 31, 52};
    /**
     * Held-direction bits, 1 left, 2 right, 4 up and 8 down, written by the key handlers and read
     * by updatePlayer and updateGame.
     */
    public static int inputMask = 0;
    /**
     * Lines printed below the main text of screens 3 and 4 by drawTextList.
     */
    String[] introText;
    String[] serviceText;
    /**
     * Frames the story screen waits after its dialog opens before the text starts scrolling; any
     * key other than left or right clears it at once.
     */
    int textTimer = 10;
    /**
     * One text per playerRole, drawn on the story screen.
     */
    String[] storyTexts = {"\u718a\u732b\u9152\u4ed9\uff1a\u8fd9\u4e9b\u5f3a\u5927\u7684\u718a\u732b\u4eba\u917f\u9020\u5e08\u6765\u81ea\u795e\u79d8\u7684\u718a\u732b\u4eba\u5e1d\u56fd\uff0c\u4ed6\u4eec\u5468\u6e38\u4e16\u754c\u6536\u96c6\u5177\u6709\u5f02\u56fd\u60c5\u8c03\u7684\u5404\u79cd\u5564\u9152\uff0c\u5e76\u627e\u5bfb\u6700\u7cbe\u5999\u7684\u917f\u9152\u6280\u672f\u3002", "\u517d\u738b\uff1a\u80fd\u53ec\u5524\u51fa\u68ee\u6797\u4e2d\u7684\u751f\u7269\u4e3a\u5176\u670d\u52a1\u3002\u8fd9\u4e9b\u5b64\u72ec\u7684\u6e38\u8361\u8005\u6709\u7740\u5404\u4e2a\u4e0d\u540c\u7684\u80cc\u666f\u548c\u8eab\u4e16\uff0c\u4f46\u662f\u6709\u4e00\u70b9\u5728\u4ed6\u4eec\u8eab\u4e0a\u5374\u662f\u90a3\u4e48\u7684\u76f8\u540c\uff0c\u8fd9\u5c31\u662f\u4ed6\u4eec\u90fd\u8bd5\u56fe\u901a\u8fc7\u6a21\u4eff\u5404\u79cd\u91ce\u517d\u6765\u5bfb\u627e\u640f\u6597\u7684\u7cbe\u9ad3\u3002", "\u706b\u7130\u9886\u4e3b\uff1a\u6000\u7740\u4ec7\u6068\u6bc1\u706d\u7740\u6240\u6709\u7684\u751f\u547d\uff0c\u5b83\u6f2b\u6b65\u5728\u66fe\u7ecf\u88ab\u79f0\u4f5c\u5bb6\u56ed\u7684\u4e16\u754c\uff0c\u53d1\u6cc4\u7740\u4ec7\u6068\uff0c\u540c\u65f6\u627f\u53d7\u7740\u6b67\u89c6\u7684\u75db\u82e6\u3002"};
    /**
     * Tile sheet from which drawDialog cuts its corners, edges and posts.
     */
    Image dialogTile;
    Image logoImage;
    Image playerSprite;
    Image characterImage;
    Image groundTile;
    /**
     * Strip of menu labels in rows, together with sound-state icons, the cursor and the shop
     * buttons, each selected by clipping.
     */
    Image menuText;
    Image headIcon;
    Image itemIcons;
    Image itemSprite;
    Image superEffect;
    Image bloodEffect;
    Image[] enemyBulletImages;
    Image shopImage;
    Image[] enemyImages;
    Image[] bulletImages;
    Image[] hillImages;
    /**
     * Frame width for each player shot kind in bulletImages, whose frames sit side by side.
     */
    int[] bulletWidths = {16, 18, 15};
    private Image[] blowupImages;
    /**
     * Newest assist shot; older ones follow through below and newer ones through above.
     */
    private Token assistShotHead;
    private Image[] playerBulletImages;
    private Image[] bossImages;
    private Image springImage;
    /**
     * Graphics of the current paint call, kept static so every helper can draw without taking it
     * as a parameter.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * player.delay serves as the player's health in this class: contact and shots subtract from
     * it, fountains and the shop raise it to at most 2000, and the HUD bar is scaled to 2000.
     * layer 0 means entering or knocked out, 1 means active.
     */
    Player2 player;
    /**
     * Newest enemy shot; older shots follow through below and newer through above.
     */
    Token enemyShots;
    gameMidlet midlet;
    /**
     * Stage boss, created by updateGame after tick 1800 and cleared when its death sequence ends.
     */
    PathMover bossEnemy;
    /**
     * Newest player shot; older shots follow through below and newer through above.
     */
    Token playerShotHead;
    /**
     * Set while the canvas is hidden; run idles instead of advancing counters.
     */
    boolean hidden;
    int itemTypeFirst = 0;
    int itemTypeSecond = 1;
    int itemTypeThird = 2;
    /**
     * Newest pickup; older pickups follow through prevMarker and newer through nextMarker.
     */
    Marker pickupHead;
    /**
     * Materials needed for the next fire upgrade: the row is the current fireLevel and the columns
     * are materialOne, Two and Three. With three rows, levels 0 to 2 can be upgraded and 3 is the
     * maximum.
     */
    int[][] fireUpgradeCost = {{2, 3, 5}, {4, 5, 10}, {7, 7, 15}};
    /**
     * Same layout as fireUpgradeCost, indexed by the current assistLevel.
     */
    int[][] assistUpgradeCost = {{3, 2, 3}, {7, 5, 5}, {10, 7, 7}};
    /**
     * Row index is insuranceLevel - 2 because insuranceLevel starts at 2; levels 2 to 4 can be
     * bought and 5 is the cap.
     */
    int[][] insuranceCost = {{5, 2, 6}, {7, 5, 9}, {10, 8, 11}};
    /**
     * Fixed materials cost of restoring full health, one value per material.
     */
    int[] healCost = {5, 3, 1};
    /**
     * Level labels. fireLevel 0 shows entry 0 and higher levels entry level + 1; assistLevel
     * always shows entry level + 1, so assist 0 shows entry 1.
     */
    String[] levelNames = {"\u666e\u901a", "\u65e0", "\u521d\u7b49", "\u4e2d\u7b49", "\u9ad8\u7b49", "\u9ad8\u7b49"};
    /**
     * Collected materials; pickups stop adding at 99 and shop purchases subtract the costs.
     */
    int materialOne;
    int materialTwo;
    int materialThree;
    /**
     * Upgrade levels bought in the shop. They survive stage changes and are reset by resetGame or
     * after the last stage.
     */
    int fireLevel;
    int assistLevel;
    /**
     * Maximum number of stored specials; shotsRemaining charges up to this value.
     */
    int insuranceLevel;
    /**
     * True while the shop's confirm panel is open for the selected row.
     */
    private boolean shopConfirmOpen;
    /**
     * Frames until the boss takes its next velocity from GameData.OFFSETS_B; reloaded with 50 each
     * time.
     */
    int bossAnimTimer;
    /**
     * When false, state changes skip their playMusic calls, and hideNotify and showNotify leave
     * music alone.
     */
    private boolean soundEnabled;
    private Image treeImage;
    Player loseMusic;
    Player menuMusic;
    Player victoryMusic;
    Player mission1Music;
    Player mission2Music;
    Player mission3Music;
    /**
     * Player whose playback is running; playMusic stops it before another track starts.
     */
    Player currentMusic;
    /**
     * Next entry of GameData.treeTimes to spawn.
     */
    private int treeIndex;
    /**
     * Track that was running when the canvas was hidden, restarted by showNotify.
     */
    Player savedMusic;
    /**
     * Entry delay given to the next enemy spawned in a group; it grows by 12 per member.
     */
    int entryWait = 0;
    /**
     * Walking animation counter, advanced every third tick and wrapped after 50; animFrame % 3
     * picks the frame.
     */
    int animFrame;
    /**
     * Special attack running. While true, enemies do not fire, and regular enemies lose 100 health
     * per frame unless playerRole is 1.
     */
    private boolean specialActive;
    private int specialTimer = 0;
    /**
     * Horizontal offsets of the 14 special-effect frames in superEffect, each 132 px wide, read at
     * 13 - specialTimer so the sequence plays from entry 0 to entry 13.
     */
    private int[][] specialOffsets = {{0, 0}, {132, 0}, {264, 0}, {396, 0}, {528, 0}, {396, 0}, {264, 0}, {264, 0}, {396, 0}, {528, 0}, {396, 0}, {264, 0}, {396, 0}, {528, 0}};
    /**
     * Charge toward the next special, 0 to 100; the HUD shows it as a 30-px blue bar.
     */
    private int powerCharge = 100;
    /**
     * Specials the player can still trigger with FIRE; refilled to insuranceLevel at each new
     * stage.
     */
    private int shotsRemaining = 2;
    /**
     * Frames spent so far in the current entry slide-in.
     */
    private int introStep = 0;

    /**
     * Stores the MIDlet, which keyPressed needs to quit, and loads every resource at construction,
     * so the first paint already has its images.
     */
    GameCanvas(gameMidlet host)
    {
        this.midlet = host;
        this.initGame();
    }

    /**
     * Called by the platform after each repaint request from run. Play and shop logic also runs
     * from here through renderGame, so game updates happen in the thread that calls paint, at the
     * rate run sets.
     */
    protected void paint(Graphics gfx)
    {
        // Cached only when the platform passes a different object, since the helpers draw through
        // the static field instead of a parameter.
        if (graphics != gfx)
        {
            graphics = gfx;
        }

        // DirectGraphics is taken from the same Graphics and is needed for the flipped drawImage
        // calls in drawDialog and the sprite code.
        if (directGraphics != DirectUtils.getDirectGraphics(gfx))
        {
            directGraphics = DirectUtils.getDirectGraphics(gfx);
        }

        switch (this.gameState)
        {
            case -1:
                this.drawTitle();
                break;

            case 0:
                this.drawMainMenu();
                break;

            case 3:
                // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen behind the
                // dialog.
                graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                this.drawDialog(this.screenWidth / 2, 0, 170, 200, 0);
                // Passing scroll false means the text does not move by itself, but textScroll is
                // still added to each line, so the up and down keys in state 3 scroll it.
                this.drawWrappedText("\u827e\u6cfd\u62c9\u65af\u7684\u6218\u706b\u8fd8\u5728\u7ee7\u7eed\uff0c\u4f46\u662f\u8054\u76df\u548c\u90e8\u843d\u4e0d\u5f97\u4e0d\u9762\u5bf9\u4ed6\u4eec\u5171\u540c\u7684\u654c\u4eba--\u71c3\u70e7\u519b\u56e2\u3002\u6b7b\u4ea1\u7684\u7075\u9b42\u5df2\u7ecf\u5f00\u59cb\u884c\u52a8\uff0c\u8ddf\u4e0a\u961f\u4f0d\u5427\u8fdc\u5f81\u7684\u7075\u9b42\uff01\u6d88\u706d\u654c\u4eba\uff0c\u83b7\u53d6\u4ece\u4e0d\u540c\u7684\u654c\u4eba\u8eab\u4e0a\u6389\u843d\u7684\u7269\u54c1\uff0c \u5728\u5546\u5e97\u4e2d\u7528\u6536\u96c6\u7684\u7269\u54c1\u83b7\u53d6\u6b66\u5668\u7684\u63d0\u5347\u548c\u751f\u547d\u7684\u8865\u7ed9\u3002\u5728\u751f\u547d\u6cc9\u548c\u9b54\u6cd5\u6cc9\u6548\u679c\u8303\u56f4\u5185\u751f\u547d\u548c\u9b54\u6cd5\u503c\u53ef\u4ee5\u83b7\u5f97\u9ad8\u901f\u8865\u7ed9\u3002 \u64cd\u4f5c\uff1a2468\u952e\u6216\u65b9\u5411\u952e\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\uff0c\u6570\u5b57\u952e5\u6216\u4e2d\u95f4\u786e\u5b9a\u952e\u653e\u4fdd\u9669\u3002", 30, 50, 116, 120, null, 2105440, false, 0);
                // introText is drawn with whatever font the previous call left set.
                this.drawTextList(this.introText);
                break;

            case 4:
                graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                this.drawDialog(this.screenWidth / 2, 30, 170, 150, 0);
                graphics.setColor(0);
                // Face, style and size 0 give the plain system font at medium size.
                graphics.setFont(Font.getFont(0, 0, 0));
                graphics.drawString("\u7535\u8bdd: (010)55550100", 30, 90, 0);
                graphics.drawString("Email:", 30, 110, 0);
                graphics.drawString("Service@support.example", 30, 130, 0);
                this.drawTextList(this.serviceText);
                break;

            case 5:
                this.drawStoryScreen();
                break;

            case 6:
                this.renderGame();
                break;

            case 7:
                this.drawShop();
                break;

            case 8:
                this.drawFailScreen();
                break;

            case 9:
                this.drawStageClear();
        }
    }

    /**
     * Counts screenTimer down one per frame; keyPressed in state 9 ignores keys until it reaches
     * 0. The text differs once the last of the three stages is done.
     */
    private void drawStageClear()
    {
        if (this.screenTimer != 0)
        {
            --this.screenTimer;
        }

        this.drawDialog(this.screenWidth / 2, 30, 170, 150, 0);
        graphics.setColor(0);
        graphics.setFont(Font.getDefaultFont());

        if (this.stageIndex < 2)
        {
            // 88 is half the 176-px width, so subtracting half the string width centres each line.
            graphics.drawString("\u987a\u5229\u8fc7\u5173", 88 - Font.getDefaultFont().stringWidth("\u987a\u5229\u8fc7\u5173") / 2, 90, 0);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88 - Font.getDefaultFont().stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed") / 2, 110, 0);
        }
        else
        {
            graphics.drawString("\u606d\u559c\u901a\u5173", 88 - Font.getDefaultFont().stringWidth("\u606d\u559c\u901a\u5173") / 2, 90, 0);
            graphics.drawString("\u6309\u4efb\u610f\u952e", 88 - Font.getDefaultFont().stringWidth("\u6309\u4efb\u610f\u952e") / 2, 110, 0);
            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 88 - Font.getDefaultFont().stringWidth("\u8fd4\u56de\u4e3b\u83dc\u5355") / 2, 130, 0);
        }
    }

    /**
     * Same timing as drawStageClear: keys are ignored in state 8 until screenTimer, set to 5 when
     * the last life is lost, reaches 0.
     */
    private void drawFailScreen()
    {
        if (this.screenTimer != 0)
        {
            --this.screenTimer;
        }

        this.drawDialog(this.screenWidth / 2, 30, 170, 150, 0);
        graphics.setColor(0);
        graphics.setFont(Font.getDefaultFont());
        graphics.drawString("\u4efb\u52a1\u5931\u8d25", 88 - Font.getDefaultFont().stringWidth("\u4efb\u52a1\u5931\u8d25") / 2, 90, 0);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u91cd\u65b0\u5f00\u59cb", 88 - Font.getDefaultFont().stringWidth("\u6309\u4efb\u610f\u952e\u91cd\u65b0\u5f00\u59cb") / 2, 110, 0);
    }

    /**
     * Draws the character select: the chosen character, a dialog that widens as screenTimer runs
     * from 5 to 0, arrow marks once it is fully open, and the character's text, which starts
     * scrolling after textTimer runs out.
     */
    private void drawStoryScreen()
    {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(3158144);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // playerSprite holds the three characters side by side. The clip is one third of the width
        // centred on x 88, and shifting the image left by a third per playerRole puts that
        // character inside it; for a 150-px sheet, role 2 shifts it 100 px.
        graphics.setClip(88 - this.playerSprite.getWidth() / 6, 5, this.playerSprite.getWidth() / 3, 150);
        graphics.drawImage(this.playerSprite, 88 - this.playerSprite.getWidth() / 3 * this.playerRole - this.playerSprite.getWidth() / 6, 5, 20);

        if (this.screenTimer > 0)
        {
            --this.screenTimer;
        }

        // The dialog grows 16 px per frame: 64 px wide at screenTimer 5, up to 144 px at 0.
        this.drawDialog(88, 105, 64 + 16 * (5 - this.screenTimer), 100, 0);

        if (this.screenTimer == 0)
        {
            // Red triangles drawn as vertical lines that shrink by one pixel at each end per step;
            // the left one narrows toward x 11 and the right one toward x 164, pointing outward.
            graphics.setClip(10, 155, 10, 20);
            graphics.setColor(16711680);

            for (int idx = 0; idx < 10; ++idx)
            {
                graphics.drawLine(20 - idx, 155 + idx, 20 - idx, 175 - idx);
            }

            graphics.setClip(155, 155, 10, 20);

            for (int idx = 0; idx < 10; ++idx)
            {
                graphics.drawLine(155 + idx, 155 + idx, 155 + idx, 175 - idx);
            }

            if (this.textTimer > 0)
            {
                --this.textTimer;
            }

            // textTimer counts down from 20 before the scroll flag is set; until then the text
            // stays at textScroll, which the key handler reset to 0.
            if (this.textTimer == 0)
            {
                // Font.getFont(0, 0, 8) is the plain system font in small size.
                this.drawWrappedText(this.storyTexts[this.playerRole], 40, 150, 90, 30, Font.getFont(0, 0, 8), 2109536, true, 0);
            }
            else
            {
                this.drawWrappedText(this.storyTexts[this.playerRole], 40, 150, 90, 30, Font.getFont(0, 0, 8), 2109536, false, 0);
            }
        }
    }

    /**
     * Reveals the menu over 10 frames as screenTimer counts down, then draws a cursor that shifts
     * on alternate frames. Labels are not text but clipped rows of the menuText strip.
     */
    private void drawMainMenu()
    {
        // Pairs of source x and y in menuText for each label number: label n sits at offsetsY[2n],
        // offsetsY[2n + 1]. Entries 12 to 15 are the two sound-state icons and 24, 25 the cursor.
        int[] offsetsY = {0, 0, 0, 15, 0, 30, 0, 45, 0, 60, 0, 75, 36, 75, 54, 75, 0, 90, 0, 105, 0, 120, 18, 120, 36, 120};
        // Visible width of each label in the strip out of 72 px, so short labels reveal over a
        // proportionally narrower clip.
        int[] barWidths = {72, 72, 72, 72, 72, 36, 18, 18, 72, 72, 18, 18, 18};
        // Label order for a fresh start, five items, and for a game in progress, six items,
        // matching the actions keyPressed assigns to each menuIndex in the two cases.
        int[] orderA = {0, 2, 3, 5, 4};
        int[] orderB = {9, 8, 2, 3, 5, 4};
        int[] order;

        if (this.gameTick == 0 && this.stageIndex == 0)
        {
            order = orderA;
        }
        else
        {
            order = orderB;
        }

        graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);

        if (this.screenTimer > 0)
        {
            --this.screenTimer;
        }

        // The dialog width goes from 64 px at screenTimer 10 to 184 px at 0, 12 px per frame.
        this.drawDialog(this.screenWidth / 2, 10, 64 + 12 * (10 - this.screenTimer), 200, 0);
        graphics.setClip(0, 0, 64 + 12 * (10 - this.screenTimer), this.screenHeight);
        graphics.setColor(0);

        for (int idx = 0; idx < order.length; ++idx)
        {
            // The clip starts 6 px left of centre per elapsed frame and widens 12 px per frame,
            // scaled by the label's width out of 72; row idx is at y 63 + 20 * idx.
            graphics.setClip(this.screenWidth / 2 - 6 * (10 - this.screenTimer), 63 + 20 * idx, 12 * (10 - this.screenTimer) * barWidths[order[idx]] / 72, 15);
            // Shifting the strip up by the label's source y puts that label's row inside the 15-px
            // clip.
            graphics.drawImage(this.menuText, this.screenWidth / 2 - 36, 63 + 20 * idx - offsetsY[order[idx] * 2 + 1], 0);

            // Label 5 gets a sound icon once the animation is done: pair 12, 13 when sound is on
            // and pair 14, 15 when it is off.
            if (order[idx] == 5 && this.screenTimer == 0)
            {
                graphics.setClip(this.screenWidth / 2 + 10, 63 + 20 * idx, 18, 15);
                graphics.drawImage(this.menuText, this.screenWidth / 2 + 10 - offsetsY[this.soundEnabled ? 12 : 14], 63 + 20 * idx - offsetsY[this.soundEnabled ? 13 : 15], 0);
            }
        }

        // The cursor, cut from strip position x 36, y 120, sits 3 px above each row at y 60 + 20 *
        // menuIndex and moves 3 px sideways on alternate frames of titleTimer.
        if (this.screenTimer == 0)
        {
            if (this.titleTimer % 2 == 0)
            {
                graphics.setClip(this.screenWidth / 2 - 63, 60 + 20 * this.menuIndex, 22, 15);
                graphics.drawImage(this.menuText, this.screenWidth / 2 - 63 - 36, 60 + 20 * this.menuIndex - 120, 0);
            }
            else
            {
                graphics.setClip(this.screenWidth / 2 - 60, 60 + 20 * this.menuIndex, 22, 15);
                graphics.drawImage(this.menuText, this.screenWidth / 2 - 60 - 36, 60 + 20 * this.menuIndex - 120, 0);
            }
        }
    }

    /**
     * Draws a bordered panel centred on x with its top at y, using 8-px and 16-px tiles of
     * dialogTile. Edges start at the centre and grow outward, alternating two tile variants. The
     * do-while loops draw at least one tile even for tiny sizes. mode 0 mirrors the top-right
     * corner with FLIP_HORIZONTAL; mode 1 flips both top corners with FLIP_VERTICAL; other
     * modes draw no corners. A full-screen clip is restored at the end, so callers
     * need not reset it.
     */
    private void drawDialog(int x, int y, int width, int hgt, int mode)
    {
        // The fill covers the interior only: it starts 20 px in from the left edge and 36 px below
        // the top, and is 42 px narrower and 54 px shorter than the panel.
        graphics.setColor(16112281);
        graphics.setClip(x - width / 2 + 20, y + 36, width - 42, hgt - 54);
        graphics.fillRect(x - width / 2 + 20, y + 36, width - 42, hgt - 54);
        int step = 0;

        // Top and bottom borders in 8-px tiles, one going right of x and one going left per step.
        // For width 170 the limit is (170 - 40) / 2 = 65, so steps 0 to 8 run and cover 72 px on
        // each side of the centre.
        do
        {
            graphics.setClip(x + 0 + step * 8, y + 36, 8, 8);
            // The source x alternates between 24 and 16 with step parity; the top edge is cut from
            // source row 48 and the bottom edge, below, from row 56.
            graphics.drawImage(this.dialogTile, x + 0 + step * 8 - 16 - (step + 1) % 2 * 8, y + 36 - 48, 0);
            graphics.setClip(x - 8 - step * 8, y + 36, 8, 8);
            graphics.drawImage(this.dialogTile, x - 8 - step * 8 - 16 - step % 2 * 8, y + 36 - 48, 0);
            graphics.setClip(x - 0 + step * 8, y + 36 + hgt - 54 - 8, 8, 8);
            graphics.drawImage(this.dialogTile, x - 0 + step * 8 - 16 - (step + 1) % 2 * 8, y + 36 - 56 + hgt - 54 - 8, 0);
            graphics.setClip(x - 8 - step * 8, y + 36 + hgt - 54 - 8, 8, 8);
            graphics.drawImage(this.dialogTile, x - 8 - step * 8 - 16 - step % 2 * 8, y + 36 - 56 + hgt - 54 - 8, 0);
            ++step;
        }
        while (step * 8 < (width - 40) / 2);

        // Side borders in 16-px tiles spreading up and down from the middle. rowStep++ tests the
        // old value, so for hgt 200 the limit (200 - 70) / 2 = 65 lets rowStep run from 0 to 5,
        // six passes.
        int rowStep = 0;

        do
        {
            graphics.setClip(x - width / 2 + 8, y + 48 + (hgt - 70) / 2 - rowStep * 16 - 8, 16, 16);
            // Each side tile is cut from source x 16, y 64 of dialogTile.
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 - 16, y + 48 + (hgt - 70) / 2 - 8 - rowStep * 16 - 64, 0);
            graphics.setClip(x - width / 2 + 8, y + 48 + (hgt - 70) / 2 + rowStep * 16 - 8, 16, 16);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 - 16, y + 48 + (hgt - 70) / 2 - 8 + rowStep * 16 - 64, 0);
            graphics.setClip(x - width / 2 + 8 + width - 32, y + 48 + (hgt - 70) / 2 - rowStep * 16 - 8, 16, 16);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 + width - 32 - 16, y + 48 + (hgt - 70) / 2 - 8 - rowStep * 16 - 64, 0);
            graphics.setClip(x - width / 2 + 8 + width - 32, y + 48 + (hgt - 70) / 2 + rowStep * 16 - 8, 16, 16);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 + width - 32 - 16, y + 48 + (hgt - 70) / 2 - 8 + rowStep * 16 - 64, 0);
        }
        while (rowStep++ * 16 < (hgt - 70) / 2);

        if (mode == 0)
        {
            // Top corners are 32 by 48 px cut from the sheet origin; the bottom posts are 16 by 22
            // px cut from source x 0, y 48.
            graphics.setClip(x - width / 2, y, 32, 48);
            graphics.drawImage(this.dialogTile, x - width / 2, y, 0);
            graphics.setClip(x - width / 2 + width - 32, y, 32, 48);
            directGraphics.drawImage(this.dialogTile, x - width / 2 + width - 32, y, 0, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(x - width / 2 + 8, hgt - 22 + y, 16, 22);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8, hgt - 22 - 48 + y, 0);
            graphics.setClip(x - width / 2 + 8 + width - 32, hgt - 22 + y, 16, 22);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 + width - 32, hgt - 22 - 48 + y, 0);
        }
        else if (mode == 1)
        {
            graphics.setClip(x - width / 2, y, 32, 48);
            directGraphics.drawImage(this.dialogTile, x - width / 2, y, 0, DirectGraphics.FLIP_VERTICAL);
            graphics.setClip(x - width / 2 + width - 32, y, 32, 48);
            directGraphics.drawImage(this.dialogTile, x - width / 2 + width - 32, y, 0, DirectGraphics.FLIP_VERTICAL);
            graphics.setClip(x - width / 2 + 8, hgt - 22 + y, 16, 22);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8, hgt - 22 - 48 + y, 0);
            graphics.setClip(x - width / 2 + 8 + width - 32, hgt - 22 + y, 16, 22);
            graphics.drawImage(this.dialogTile, x - width / 2 + 8 + width - 32, hgt - 22 - 48 + y, 0);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Lays text out in fixed-count lines: every character is taken to be as wide as the ideograph
     * U+4E00, and the block is centred by the leftover width. It sets the font, clip and colour
     * and leaves them set for later drawing.
     */
    private void drawWrappedText(String text, int x, int y, int width, int height, Font font, int color, boolean scroll, int scrollOffset)
    {
        if (font == null)
        {
            font = Font.getDefaultFont();
        }

        int length = text.length();
        // For example, a 116-px box with a 12-px ideograph gives 9 characters per line and an
        // indent of (116 - 108) / 2 = 4 px.
        int charsPerLine = width / font.charWidth('\u4e00');
        int lineCount = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1);
        int spare = 0;
        int start = 0;
        int end = charsPerLine;
        int line = 0;
        int indent = (width - charsPerLine * font.charWidth('\u4e00')) / 2;
        graphics.setFont(font);
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);

        // Scrolling moves the text up 1 px per call and stops where textScroll + scrollOffset
        // reaches -150. With drawTitle's offset of 40 it stops at textScroll -190, and drawTitle
        // shows its prompt from -170 on.
        if (scroll)
        {
            --this.textScroll;

            if (this.textScroll + scrollOffset <= -150)
            {
                this.textScroll = -150 - scrollOffset;
            }
        }

        do
        {
            // Each line is placed one font height lower than the last, plus textScroll, plus
            // scrollOffset only when scrolling.
            graphics.drawSubstring(text, start, charsPerLine, x + indent, y + font.getHeight() * line + this.textScroll + (scroll ? scrollOffset : 0), 0);
            start = end;
            end = end + charsPerLine >= length ? length : end + charsPerLine;
            ++line;
        }
        while (end != length);

        graphics.drawSubstring(text, start, end - start, x + indent, y + font.getHeight() * line + this.textScroll + (scroll ? scrollOffset : 0), 0);
    }

    /**
     * Sets start-of-game values, loads all images and music, and allocates the three collision
     * grids; called once from the constructor.
     */
    private void initGame()
    {
        this.screenWidth = 176;
        this.screenHeight = 208;
        this.running = true;
        this.gameStarted = true;
        this.gameState = -1;
        this.gameTick = 0;
        this.stageIndex = 0;
        this.groundOffsetX = -44;
        this.groundOffsetY = -44;
        this.scrollMode = 1;
        // The same progress defaults are repeated by resetGame and by advanceLevel after the last
        // stage.
        this.lives = 3;
        this.materialThree = 5;
        this.materialTwo = 5;
        this.materialOne = 5;
        this.insuranceLevel = 2;
        this.loadImages();
        this.loadMusic();
        this.soundEnabled = true;
        // Grids indexed by screen position below the 32-px HUD: 8-px cells for scenery pieces,
        // 4-px cells for enemies and 16-px cells for pickups. Each spans 176 px both ways, so a
        // row of 207 maps to (207 - 32) / 8 = 21, the last 8-px index.
        GameData.gridSprites = new Sprite[22][22];
        GameData.gridBullets = new Sprite[44][44];
        GameData.gridMarkers = new Sprite[11][11];

        // Filled only while still null, so a later call keeps the lines already loaded.
        if (this.introText == null)
        {
            this.introText = this.loadText("");
        }

        if (this.serviceText == null)
        {
            this.serviceText = this.loadText("");
        }
    }

    /**
     * Splits text on '\n' into an array with one more element than there are newlines; a trailing
     * newline yields a trailing empty element. For "ab\ncd" the count is 2 and the lines are "ab"
     * and "cd".
     */
    private String[] loadText(String text)
    {
        int count = 1;

        for (int idx = text.indexOf('\n'); idx >= 0; idx = text.indexOf('\n', idx + 1))
        {
            ++count;
        }

        String[] lines = new String[count];
        int start = 0;

        for (int line = 0; line < count; ++line)
        {
            // The last line runs to the end of the text, since no newline follows it.
            int end = line < count - 1 ? text.indexOf('\n', start) : text.length();
            lines[line] = text.substring(start, end);
            start = end + 1;
        }

        return lines;
    }

    /**
     * Creates one MIDI player per track from JAR resources, skipping any already created. All
     * loads share one try block, so the first failure leaves every later track null and only
     * prints the error.
     */
    private void loadMusic()
    {
        try
        {
            if (this.loseMusic == null)
            {
                this.loseMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Lose.mid"), "audio/midi");
            }

            if (this.menuMusic == null)
            {
                this.menuMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Menu.mid"), "audio/midi");
            }

            if (this.victoryMusic == null)
            {
                this.victoryMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Victory.mid"), "audio/midi");
            }

            if (this.mission1Music == null)
            {
                this.mission1Music = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Mission1.mid"), "audio/midi");
            }

            if (this.mission2Music == null)
            {
                this.mission2Music = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Mission2.mid"), "audio/midi");
            }

            if (this.mission3Music == null)
            {
                this.mission3Music = Manager.createPlayer(this.getClass().getResourceAsStream("/res/Mission3.mid"), "audio/midi");
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at loadSound").append(ex.toString()).toString());
        }
    }

    /**
     * Stops whatever is playing and starts the chosen track: 0 only stops, 1 is the menu, 2 to 4
     * are the stage tracks that callers reach as 2 + stageIndex, and 5 and 6 are the loss and
     * victory tunes. Any exception is caught and printed.
     */
    private void playMusic(int track)
    {
        try
        {
            switch (track)
            {
                case 0:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    break;

                case 1:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.menuMusic;
                    // realize is repeated on every start; on a player that is already realized the
                    // MMAPI request is ignored.
                    this.currentMusic.realize();
                    // A loop count of -1 repeats the track until it is stopped; cases 5 and 6
                    // leave the default and play once.
                    this.currentMusic.setLoopCount(-1);
                    this.currentMusic.start();
                    break;

                case 2:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.mission1Music;
                    this.currentMusic.realize();
                    this.currentMusic.setLoopCount(-1);
                    this.currentMusic.start();
                    break;

                case 3:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.mission2Music;
                    this.currentMusic.realize();
                    this.currentMusic.setLoopCount(-1);
                    this.currentMusic.start();
                    break;

                case 4:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.mission3Music;
                    this.currentMusic.realize();
                    this.currentMusic.setLoopCount(-1);
                    this.currentMusic.start();
                    break;

                case 5:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.loseMusic;
                    this.currentMusic.realize();
                    this.currentMusic.start();
                    break;

                case 6:
                    if (this.currentMusic != null)
                    {
                        this.currentMusic.stop();
                    }

                    this.currentMusic = this.victoryMusic;
                    this.currentMusic.realize();
                    this.currentMusic.start();
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at playSound").append(ex.toString()).toString());
        }
    }

    /**
     * Loads every sprite sheet from /res once, skipping any field already set. One try block
     * covers all loads, so a missing file stops the remaining loads and leaves them null.
     */
    private void loadImages()
    {
        try
        {
            if (this.logoImage == null)
            {
                this.logoImage = Image.createImage("/res/cmcc.png");
            }

            if (this.dialogTile == null)
            {
                this.dialogTile = Image.createImage("/res/spool.png");
            }

            if (this.playerSprite == null)
            {
                this.playerSprite = Image.createImage("/res/Role0.png");
            }

            if (this.groundTile == null)
            {
                this.groundTile = Image.createImage("/res/ground.png");
            }

            if (this.menuText == null)
            {
                this.menuText = Image.createImage("/res/menutext.png");
            }

            if (this.headIcon == null)
            {
                this.headIcon = Image.createImage("/res/head.png");
            }

            if (this.itemIcons == null)
            {
                this.itemIcons = Image.createImage("/res/item.png");
            }

            if (this.superEffect == null)
            {
                this.superEffect = Image.createImage("/res/super.png");
            }

            if (this.bloodEffect == null)
            {
                this.bloodEffect = Image.createImage("/res/blood0.png");
            }

            if (this.shopImage == null)
            {
                this.shopImage = Image.createImage("/res/shop.png");
            }

            if (this.itemSprite == null)
            {
                this.itemSprite = Image.createImage("/res/item0.png");
            }

            if (this.springImage == null)
            {
                this.springImage = Image.createImage("/res/spring.png");
            }

            if (this.treeImage == null)
            {
                this.treeImage = Image.createImage("/res/tree.png");
            }

            // Arrays are allocated only when null; each slot is then filled if still empty, with
            // the index appended to the file name, so enemy0.png to enemy5.png fill slots 0 to 5.
            if (this.enemyImages == null)
            {
                this.enemyImages = new Image[6];
            }

            for (int idx = 0; idx < 6; ++idx)
            {
                if (this.enemyImages[idx] == null)
                {
                    this.enemyImages[idx] = Image.createImage(new StringBuffer().append("/res/enemy").append(idx).append(".png").toString());
                }
            }

            if (this.bulletImages == null)
            {
                this.bulletImages = new Image[3];
            }

            for (int idx = 0; idx < 3; ++idx)
            {
                if (this.bulletImages[idx] == null)
                {
                    this.bulletImages[idx] = Image.createImage(new StringBuffer().append("/res/bullet").append(idx).append(".png").toString());
                }
            }

            if (this.hillImages == null)
            {
                this.hillImages = new Image[3];
            }

            for (int idx = 0; idx < 3; ++idx)
            {
                if (this.hillImages[idx] == null)
                {
                    this.hillImages[idx] = Image.createImage(new StringBuffer().append("/res/hill").append(idx).append(".png").toString());
                }
            }

            if (this.blowupImages == null)
            {
                this.blowupImages = new Image[2];
            }

            for (int idx = 0; idx < 2; ++idx)
            {
                if (this.blowupImages[idx] == null)
                {
                    this.blowupImages[idx] = Image.createImage(new StringBuffer().append("/res/blowup").append(idx).append(".png").toString());
                }
            }

            if (this.enemyBulletImages == null)
            {
                this.enemyBulletImages = new Image[5];
            }

            for (int idx = 0; idx < 5; ++idx)
            {
                if (this.enemyBulletImages[idx] == null)
                {
                    this.enemyBulletImages[idx] = Image.createImage(new StringBuffer().append("/res/ebullet").append(idx).append(".png").toString());
                }
            }

            if (this.playerBulletImages == null)
            {
                this.playerBulletImages = new Image[3];
            }

            for (int idx = 0; idx < 3; ++idx)
            {
                if (this.playerBulletImages[idx] == null)
                {
                    this.playerBulletImages[idx] = Image.createImage("/res/abullet0.png");
                }
            }

            if (this.bossImages == null)
            {
                this.bossImages = new Image[3];
            }

            for (int idx = 0; idx < 3; ++idx)
            {
                if (this.bossImages[idx] == null)
                {
                    this.bossImages[idx] = Image.createImage(new StringBuffer().append("/res/boss").append(idx).append(".png").toString());
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at the AppCanvas loadImg()!").append(ex.toString()).toString());
        }
    }

    /**
     * Frame loop of the background thread: idles while hidden, advances the counters, asks for a
     * repaint, then sleeps so each pass takes about 120 ms.
     */
    public void run()
    {
        while (this.running)
        {
            // Polls every 50 ms while hidden and skips the counters, so nothing advances until
            // showNotify clears the flag.
            while (this.hidden)
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception ex)
                {
                    ;
                }
            }

            // titleTimer wraps to 0 after 50000 so it cannot overflow over a long session.
            if (this.titleTimer < 50000)
            {
                ++this.titleTimer;
            }
            else
            {
                this.titleTimer = 0;
            }

            // gameTick advances only during play, so the menu, shop and result screens pause the
            // stage timeline.
            if (this.gameState == 6)
            {
                ++this.gameTick;
            }

            long currentTimeMillis = System.currentTimeMillis();
            // repaint only queues a request, so elapsed mostly measures the call itself rather
            // than the painting.
            this.repaint(0, 0, this.screenWidth, this.screenHeight);
            long elapsed = System.currentTimeMillis() - currentTimeMillis;

            // Only the rest of the 120 ms is slept; if the pass already took longer, the next one
            // starts at once.
            if (elapsed < 120L)
            {
                try
                {
                    Thread.yield();
                    Thread.sleep(120L - elapsed);
                }
                catch (Exception ex)
                {
                    ;
                }
            }
        }
    }

    /**
     * Resumes when the canvas becomes visible: clears hidden, starts the frame thread the first
     * time, and restarts the track saved by hideNotify.
     */
    protected void showNotify()
    {
        this.hidden = false;

        // The thread is created once; later shows only clear hidden, which releases the idle loop
        // in run.
        if (this.gameThread == null)
        {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

        if (this.soundEnabled)
        {
            // Before the first hideNotify savedMusic is null, so start throws and the catch prints
            // the trace.
            this.currentMusic = this.savedMusic;

            try
            {
                this.currentMusic.start();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pauses when the canvas is covered. Clearing inputMask means no direction counts as held when
     * play resumes.
     */
    protected void hideNotify()
    {
        this.hidden = true;
        inputMask = 0;

        if (this.soundEnabled)
        {
            // The running track is remembered so showNotify can start the same one again.
            this.savedMusic = this.currentMusic;

            try
            {
                this.currentMusic.stop();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One play frame. updateGame only spawns and fires, without drawing; the rest both update and
     * draw, in back-to-front order: ground and scenery, pickups, enemies, player shots, enemy
     * shots, the player, then the HUD over the top 32 px.
     */
    private void renderGame()
    {
        this.updateGame();

        if (graphics != null)
        {
            this.drawGround();
            this.drawPickups();
            this.updateEnemies();
            this.updatePlayerShots();
            this.updateEnemyShots();
            this.updatePlayer();
            this.drawHud();
        }
    }

    /**
     * Draws the shop: material counts, four upgrade rows with their current values, an exit row, a
     * highlight on menuIndex and, when shopConfirmOpen, a panel with costs and two buttons or a
     * message saying why the purchase cannot be made.
     */
    private void drawShop()
    {
        try
        {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(2105424);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16777184);
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString("\u7269\u54c1\u6570\uff1a", 10, 4, 0);
            // Counts are right-aligned to x 109, 141 and 173, the same places as in the HUD,
            // beside icons at x 79, 111 and 143.
            graphics.drawString(new StringBuffer().append("").append(this.materialOne).toString(), 109 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialOne).toString()), 15, 0);
            graphics.drawString(new StringBuffer().append("").append(this.materialTwo).toString(), 141 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialTwo).toString()), 15, 0);
            graphics.drawString(new StringBuffer().append("").append(this.materialThree).toString(), 173 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialThree).toString()), 15, 0);

            for (int idx = 0; idx < 3; ++idx)
            {
                graphics.setClip(79 + 32 * idx, 11, 15, 15);
                // itemIcons holds 15-px icons side by side; drawing at 79 + 17 * idx inside a clip
                // at 79 + 32 * idx exposes icon idx, for idx 1 its pixels 15 to 29.
                graphics.drawImage(this.itemIcons, 79 + 32 * idx - 15 * idx, 11, 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16112281);
            graphics.fillRect(10, 32, 156, 140);
            graphics.setColor(224);
            graphics.drawString("\u5347\u7ea7\u706b\u529b", 20, 42, 0);
            graphics.drawString("\u5347\u7ea7\u8f85\u52a9\u706b\u529b", 20, 67, 0);
            graphics.drawString("\u5347\u7ea7\u4fdd\u9669\u4e2a\u6570", 20, 92, 0);
            graphics.drawString("\u6062\u590d\u751f\u547d", 20, 117, 0);
            graphics.drawString(this.fireLevel == 0 ? this.levelNames[0] : this.levelNames[this.fireLevel + 1], 120, 42, 0);
            graphics.drawString(this.levelNames[this.assistLevel + 1], 120, 67, 0);
            graphics.drawString(new StringBuffer().append(this.insuranceLevel).append(" \u4e2a").toString(), 120, 92, 0);

            if (this.player != null)
            {
                // Health of exactly 2000 counts as full; anything lower as not full.
                graphics.drawString(this.player.delay == 2000 ? "\u5df2\u6ee1" : "\u4e0d\u8db3", 120, 117, 0);
            }

            // The exit row is the strip row at source y 105 (142 - 37), centred and clipped to 16
            // px.
            graphics.setClip((this.screenWidth - this.menuText.getWidth()) / 2, 142, this.menuText.getWidth(), 16);
            graphics.drawImage(this.menuText, (this.screenWidth - this.menuText.getWidth()) / 2, 37, 0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(16112281);
            // Rows are 25 px apart from y 34; the selected row is boxed and its text redrawn in
            // the default font so it stands out from the small font used above.
            graphics.fillRoundRect(13, 34 + this.menuIndex * 25, 150, 27, 10, 10);
            graphics.setColor(8421504);
            graphics.drawRoundRect(13, 34 + this.menuIndex * 25, 150, 27, 10, 10);
            graphics.setFont(Font.getDefaultFont());

            switch (this.menuIndex)
            {
                case 0:
                    graphics.drawString("\u5347\u7ea7\u706b\u529b", 20, 42, 0);
                    graphics.drawString(this.fireLevel == 0 ? this.levelNames[0] : this.levelNames[this.fireLevel + 1], 120, 42, 0);
                    break;

                case 1:
                    graphics.drawString("\u5347\u7ea7\u8f85\u52a9\u706b\u529b", 20, 67, 0);
                    graphics.drawString(this.levelNames[this.assistLevel + 1], 120, 67, 0);
                    break;

                case 2:
                    graphics.drawString("\u5347\u7ea7\u4fdd\u9669\u4e2a\u6570", 20, 92, 0);
                    graphics.drawString(new StringBuffer().append(this.insuranceLevel).append(" \u4e2a").toString(), 120, 92, 0);
                    break;

                case 3:
                    graphics.drawString("\u6062\u590d\u751f\u547d", 20, 117, 0);

                    if (this.player != null)
                    {
                        graphics.drawString(this.player.delay == 2000 ? "\u5df2\u6ee1" : "\u4e0d\u8db3", 120, 117, 0);
                    }

                    break;

                case 4:
                    // The exit row's highlight is the same strip row drawn 2 px higher.
                    graphics.setClip((this.screenWidth - this.menuText.getWidth()) / 2, 140, this.menuText.getWidth(), 16);
                    graphics.drawImage(this.menuText, (this.screenWidth - this.menuText.getWidth()) / 2, 35, 0);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            if (this.shopConfirmOpen)
            {
                graphics.setColor(16112281);
                graphics.fillRoundRect(13, 158, 150, 49, 10, 10);
                graphics.setColor(8421504);
                graphics.drawRoundRect(13, 158, 150, 50, 10, 10);

                // canAfford includes the level caps, so a row at its maximum falls to the else
                // branch and shows a message instead of costs and buttons.
                if (this.canAfford(this.menuIndex))
                {
                    graphics.setColor(224);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString("\u9700\u8981\uff1a", 25, 165, 0);

                    switch (this.menuIndex)
                    {
                        case 0:
                            graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][0]).toString(), 78, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][1]).toString(), 113, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][2]).toString(), 145, 165, 0);
                            break;

                        case 1:
                            graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][0]).toString(), 78, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][1]).toString(), 113, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][2]).toString(), 145, 165, 0);
                            break;

                        case 2:
                            // canAfford is true only when insuranceLevel is below 5, so
                            // insuranceLevel - 2 is between 0 and 2 here.
                            graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][0]).toString(), 78, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][1]).toString(), 113, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][2]).toString(), 145, 165, 0);
                            break;

                        case 3:
                            graphics.drawString(new StringBuffer().append("").append(this.healCost[0]).toString(), 78, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.healCost[1]).toString(), 113, 165, 0);
                            graphics.drawString(new StringBuffer().append("").append(this.healCost[2]).toString(), 145, 165, 0);
                    }

                    for (int idx = 0; idx < 3; ++idx)
                    {
                        graphics.setClip(59 + 32 * idx, 161, 15, 15);
                        graphics.drawImage(this.itemIcons, 59 + 32 * idx - 15 * idx, 161, 0);
                    }

                    // The highlight sits under the left button at x 40 when buyOnLeft is true,
                    // otherwise under the right one at x 100.
                    graphics.setClip(this.buyOnLeft ? 40 : 100, 180, 36, 26);
                    graphics.setColor(16112281);
                    graphics.fillRoundRect(this.buyOnLeft ? 40 : 100, 180, 35, 25, 10, 10);
                    graphics.setColor(4210816);
                    graphics.drawRoundRect(this.buyOnLeft ? 40 : 100, 180, 35, 25, 10, 10);
                    // The left button image comes from menuText at source x 0, y 120 and the right
                    // one from source x 21, y 120.
                    graphics.setClip(50, 185, 16, 15);
                    graphics.drawImage(this.menuText, 50, 65, 0);
                    graphics.setClip(110, 185, 16, 15);
                    graphics.drawImage(this.menuText, 89, 65, 0);
                }
                else
                {
                    graphics.setColor(224);
                    graphics.setFont(Font.getFont(0, 0, 8));

                    switch (this.menuIndex)
                    {
                        case 0:
                            // Same bound as canAffordFire: levels up to 2 have a cost row, so the
                            // player only lacks materials; past that the upgrade is at its
                            // maximum.
                            if (this.fireLevel <= 2)
                            {
                                graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][0]).toString(), 78, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][1]).toString(), 113, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.fireUpgradeCost[this.fireLevel][2]).toString(), 145, 165, 0);
                                graphics.drawString("\u60a8\u6240\u62e5\u6709\u7684\u7269\u54c1\u6570\u4e0d\u8db3", 20, 185, 0);

                                for (int idx = 0; idx < 3; ++idx)
                                {
                                    graphics.setClip(59 + 32 * idx, 161, 15, 15);
                                    graphics.drawImage(this.itemIcons, 59 + 32 * idx - 15 * idx, 161, 0);
                                }

                                break;
                            }

                            graphics.drawString("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1", 88 - graphics.getFont().stringWidth("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1") / 2, 180, 0);
                            break;

                        case 1:
                            if (this.assistLevel <= 2)
                            {
                                graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][0]).toString(), 78, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][1]).toString(), 113, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.assistUpgradeCost[this.assistLevel][2]).toString(), 145, 165, 0);
                                graphics.drawString("\u60a8\u6240\u62e5\u6709\u7684\u7269\u54c1\u6570\u4e0d\u8db3", 20, 185, 0);

                                for (int idx = 0; idx < 3; ++idx)
                                {
                                    graphics.setClip(59 + 32 * idx, 161, 15, 15);
                                    graphics.drawImage(this.itemIcons, 59 + 32 * idx - 15 * idx, 161, 0);
                                }

                                break;
                            }

                            graphics.drawString("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1", 88 - graphics.getFont().stringWidth("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1") / 2, 180, 0);
                            break;

                        case 2:
                            // insuranceLevel below 5 still has a cost row; at 5 the count is at
                            // its cap.
                            if (this.insuranceLevel < 5)
                            {
                                graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][0]).toString(), 78, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][1]).toString(), 113, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.insuranceCost[this.insuranceLevel - 2][2]).toString(), 145, 165, 0);
                                graphics.drawString("\u60a8\u6240\u62e5\u6709\u7684\u7269\u54c1\u6570\u4e0d\u8db3", 20, 185, 0);

                                for (int idx = 0; idx < 3; ++idx)
                                {
                                    graphics.setClip(59 + 32 * idx, 161, 15, 15);
                                    graphics.drawImage(this.itemIcons, 59 + 32 * idx - 15 * idx, 161, 0);
                                }

                                break;
                            }

                            graphics.drawString("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1", 88 - graphics.getFont().stringWidth("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1") / 2, 180, 0);
                            break;

                        case 3:
                            // Health below 2000 means healing is possible but not affordable;
                            // otherwise health is already full.
                            if (this.player.delay < 2000)
                            {
                                graphics.drawString(new StringBuffer().append("").append(this.healCost[0]).toString(), 78, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.healCost[1]).toString(), 113, 165, 0);
                                graphics.drawString(new StringBuffer().append("").append(this.healCost[2]).toString(), 145, 165, 0);
                                graphics.drawString("\u60a8\u6240\u62e5\u6709\u7684\u7269\u54c1\u6570\u4e0d\u8db3", 20, 185, 0);

                                for (int idx = 0; idx < 3; ++idx)
                                {
                                    graphics.setClip(59 + 32 * idx, 161, 15, 15);
                                    graphics.drawImage(this.itemIcons, 59 + 32 * idx - 15 * idx, 161, 0);
                                }

                                break;
                            }

                            graphics.drawString("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1", 88 - graphics.getFont().stringWidth("\u8be5\u5c5e\u6027\u503c\u5df2\u6ee1") / 2, 180, 0);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception ends the shop drawing for this frame after printing a message.
            System.out.println("Error at paintshop");
        }
    }

    /**
     * Maps a shop row to its affordability check; row 4, the exit, and any other value are never
     * affordable.
     */
    private boolean canAfford(int index)
    {
        boolean result = false;

        switch (index)
        {
            case 0:
                result = this.canAffordFire();
                break;

            case 1:
                result = this.canAffordAssist();
                break;

            case 2:
                result = this.canAffordInsurance();
                break;

            case 3:
                result = this.canAffordHeal();
        }

        return result;
    }

    private boolean canAffordHeal()
    {
        // Also requires health below full, so a heal is never charged when it would change
        // nothing.
        if (this.materialOne >= this.healCost[0] && this.materialTwo >= this.healCost[1] && this.materialThree >= this.healCost[2] && this.player.delay < 2000)
        {
            return true;
        }

        return false;
    }

    private boolean canAffordInsurance()
    {
        // Level 5 is the cap; below it the cost row is insuranceLevel - 2, so level 3 needs 7, 5
        // and 9 of the three materials.
        if (this.insuranceLevel >= 5)
        {
            return false;
        }
        else if (this.materialOne >= this.insuranceCost[this.insuranceLevel - 2][0] && this.materialTwo >= this.insuranceCost[this.insuranceLevel - 2][1] && this.materialThree >= this.insuranceCost[this.insuranceLevel - 2][2])
        {
            return true;
        }

        return false;
    }

    private boolean canAffordAssist()
    {
        // assistLevel 3 has no cost row; for example level 1 needs 7, 5 and 5 of the three
        // materials.
        if (this.assistLevel > 2)
        {
            return false;
        }
        else if (this.materialOne >= this.assistUpgradeCost[this.assistLevel][0] && this.materialTwo >= this.assistUpgradeCost[this.assistLevel][1] && this.materialThree >= this.assistUpgradeCost[this.assistLevel][2])
        {
            return true;
        }

        return false;
    }

    private boolean canAffordFire()
    {
        // Same rule for fire upgrades; level 0, for example, needs 2, 3 and 5.
        if (this.fireLevel > 2)
        {
            return false;
        }
        else if (this.materialOne >= this.fireUpgradeCost[this.fireLevel][0] && this.materialTwo >= this.fireUpgradeCost[this.fireLevel][1] && this.materialThree >= this.fireUpgradeCost[this.fireLevel][2])
        {
            return true;
        }

        return false;
    }

    /**
     * Redraws the 32-px status bar on each play frame: portrait, health and charge bars, spare
     * lives, specials left and the three material counts.
     */
    private void drawHud()
    {
        // The clip is 32 px high, so the 36-px fill only paints the bar area and leaves the play
        // area alone.
        graphics.setClip(0, 0, this.screenWidth, 32);
        graphics.setColor(2109568);
        graphics.fillRect(0, 0, this.screenWidth, 36);
        graphics.setColor(16777184);
        graphics.drawRect(2, 2, this.screenWidth - 5, 27);
        graphics.drawRect(3, 5, 22, 22);
        graphics.drawRect(26, 6, 32, 6);
        graphics.drawRect(26, 20, 32, 6);
        graphics.drawRect(78, 10, 17, 17);
        graphics.drawRect(110, 10, 17, 17);
        graphics.drawRect(142, 10, 17, 17);
        graphics.setFont(Font.getFont(0, 0, 8));
        // Shows spare lives, lives - 1, never below 0.
        graphics.drawString(new StringBuffer().append("").append(this.lives - 1 < 0 ? 0 : this.lives - 1).toString(), 66, 4, 0);
        graphics.drawString(new StringBuffer().append("").append(this.shotsRemaining).toString(), 66, 17, 0);
        graphics.drawString(new StringBuffer().append("").append(this.materialOne).toString(), 109 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialOne).toString()), 15, 0);
        graphics.drawString(new StringBuffer().append("").append(this.materialTwo).toString(), 141 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialTwo).toString()), 15, 0);
        graphics.drawString(new StringBuffer().append("").append(this.materialThree).toString(), 173 - graphics.getFont().stringWidth(new StringBuffer().append("").append(this.materialThree).toString()), 15, 0);
        graphics.setColor(16711680);
        // Health bar scaled 30 px per 2000, so health 1000 draws 15 px.
        graphics.fillRect(27, 7, this.player.delay * 30 / 2000, 4);
        graphics.setColor(255);
        // Charge bar scaled 30 px per 100, so a charge of 50 draws 15 px.
        graphics.fillRect(27, 21, this.powerCharge * 30 / 100, 4);
        // headIcon holds one portrait per role side by side; the clip shows one third and the
        // image shifts by a third per playerRole.
        graphics.setClip(4, 6, this.headIcon.getWidth() / 3, this.headIcon.getHeight());
        graphics.drawImage(this.headIcon, 4 - this.headIcon.getWidth() / 3 * this.playerRole, 6, 0);

        for (int idx = 0; idx < 3; ++idx)
        {
            graphics.setClip(79 + 32 * idx, 11, 15, 15);
            graphics.drawImage(this.itemIcons, 79 + 32 * idx - 15 * idx, 11, 0);
        }
    }

    /**
     * Adds a pickup at the 16-px cell containing (x, y), one cell lower; x 37, y 50 lands at 32,
     * 64. The new marker becomes pickupHead and links back to the older head through prevMarker.
     */
    private void addPickup(int x, int y, int kind)
    {
        if (this.pickupHead == null)
        {
            this.pickupHead = new Marker(x / 16 * 16, y / 16 * 16 + 16, kind);
        }
        else
        {
            Marker marker = new Marker(x / 16 * 16, y / 16 * 16 + 16, kind);
            marker.prevMarker = this.pickupHead;
            this.pickupHead.nextMarker = marker;
            this.pickupHead = marker;
        }
    }

    /**
     * Stage timeline, run once per play frame: chooses the scroll direction, spawns trees, the
     * shop, fountains, hills, enemy groups and the boss as gameTick passes the GameData times, and
     * fires the player's guns. Any exception is printed and ends the update for that frame.
     */
    private void updateGame()
    {
        try
        {
            // The first 800 ticks scroll vertically; after that stage 0 scrolls toward the right
            // (mode 4) and stages 1 and 2 toward the left (mode 8).
            if (this.gameTick < 800)
            {
                this.scrollMode = 1;
            }

            if (this.gameTick >= 800)
            {
                switch (this.stageIndex)
                {
                    case 0:
                        this.scrollMode = 4;
                        break;

                    case 1:
                        this.scrollMode = 8;
                        break;

                    case 2:
                        this.scrollMode = 8;
                }
            }

            if (this.gameTick % 10 == 0)
            {
                ++this.secondTimer;
            }

            // treeTimes holds spawn times in units of 10 ticks.
            // The while loop catches up when several times have passed in one frame.
            if (this.treeIndex < GameData.treeTimes.length && this.gameTick > GameData.treeTimes[this.treeIndex] * 10)
            {
                while (this.treeIndex < GameData.treeTimes.length && this.gameTick > GameData.treeTimes[this.treeIndex] * 10)
                {
                    // An entry of 0 places a tree from three treeData values at index * 3. Other
                    // entries take two values at index * 2 + 3 and fix the remaining coordinate
                    // from the scroll direction.
                    if (GameData.treeTimes[this.treeIndex] == 0)
                    {
                        // Trees are pushed on the front: the new tree becomes treeHead and links
                        // back to the old head through prev.
                        if (this.treeHead == null)
                        {
                            this.treeHead = new Enemy(GameData.treeData[this.stageIndex][this.treeIndex * 3], GameData.treeData[this.stageIndex][this.treeIndex * 3 + 1], GameData.treeData[this.stageIndex][this.treeIndex * 3 + 2]);
                        }
                        else
                        {
                            Enemy tree = new Enemy(GameData.treeData[this.stageIndex][this.treeIndex * 3], GameData.treeData[this.stageIndex][this.treeIndex * 3 + 1], GameData.treeData[this.stageIndex][this.treeIndex * 3 + 2]);
                            tree.prev = this.treeHead;
                            this.treeHead.next = tree;
                            this.treeHead = tree;
                        }
                    }
                    else
                    {
                        int edge = 0;

                        // edge is the fixed entry coordinate: 0 is the top edge in vertical
                        // scroll, -20 is just off the left edge when the ground moves right, and
                        // 196 is just off the right edge when it moves left.
                        if (this.scrollMode == 1)
                        {
                            edge = 0;
                        }

                        if (this.scrollMode == 4)
                        {
                            edge = -20;
                        }

                        if (this.scrollMode == 8)
                        {
                            edge = 196;
                        }

                        switch (this.scrollMode)
                        {
                            case 1:
                                if (this.treeHead == null)
                                {
                                    this.treeHead = new Enemy(GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3], edge, GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3 + 1]);
                                }
                                else
                                {
                                    Enemy tree = new Enemy(GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3], edge, GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3 + 1]);
                                    tree.prev = this.treeHead;
                                    this.treeHead.next = tree;
                                    this.treeHead = tree;
                                }

                                break;

                            case 4:
                            case 8:
                                if (this.treeHead == null)
                                {
                                    this.treeHead = new Enemy(edge, GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3], GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3 + 1]);
                                }
                                else
                                {
                                    Enemy tree = new Enemy(edge, GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3], GameData.treeData[this.stageIndex][this.treeIndex * 2 + 3 + 1]);
                                    tree.prev = this.treeHead;
                                    this.treeHead.next = tree;
                                    this.treeHead = tree;
                                }
                        }
                    }

                    // Advances for every entry handled, so each tree entry is used exactly once
                    // even when several are due in one frame.
                    ++this.treeIndex;
                }
            }

            // Each timed piece spawns only in a 10-tick window and only while its field is empty.
            // So at most one shop piece and one fountain exist, and a window passes unused if
            // the field stays taken throughout it.
            if (this.gameTick > 200 && this.gameTick < 210 && this.shopPiece == null)
            {
                // The first shop enters above the top edge at x 50 and drifts down with the
                // ground.
                this.shopPiece = new Piece(50, -16, GameData.TYPE_100);
            }

            if (this.gameTick > 970 && this.gameTick < 980 && this.shopPiece == null)
            {
                // The second shop enters from the side the scenery comes from: x 226 past the
                // right edge when scrolling left, x -50 otherwise.
                this.shopPiece = new Piece(this.scrollMode == 8 ? 226 : -50, 80, GameData.TYPE_100);
            }

            if (this.gameTick > 300 && this.gameTick < 310 && this.fountain == null)
            {
                this.fountain = new Piece(88, 0, GameData.TYPE_101);
            }

            if (this.gameTick > 620 && this.gameTick < 630 && this.fountain == null)
            {
                this.fountain = new Piece(88, 0, GameData.TYPE_102);
            }

            if (this.gameTick > 1120 && this.gameTick < 1130 && this.fountain == null)
            {
                // Later fountains also come in from the side, at row 88.
                this.fountain = new Piece(this.scrollMode == 8 ? 216 : -40, 88, GameData.TYPE_101);
            }

            if (this.gameTick > 1500 && this.gameTick < 1510 && this.fountain == null)
            {
                this.fountain = new Piece(this.scrollMode == 8 ? 216 : -40, 88, GameData.TYPE_102);
            }

            // Fire cadence: every 3 ticks at fireLevel 0 and every 2 ticks once upgraded, and only
            // while the player is active.
            if (this.player != null && this.player.active && this.gameTick % (3 - (this.fireLevel == 0 ? 0 : 1)) == 0)
            {
                // Aiming for type 1 with upgrades: holding left or right moves aimOffset 4 per
                // volley toward -16 or 16; with neither held it returns 4 per volley toward 0.
                // From 8 with no key it goes to 4 and then 0.
                if (this.player.type == 1 && this.fireLevel > 0)
                {
                    if ((inputMask & 1) != 1 && (inputMask & 2) != 2)
                    {
                        if (this.aimOffset > 0)
                        {
                            this.aimOffset -= 4;
                        }

                        if (this.aimOffset < 0)
                        {
                            this.aimOffset += 4;
                        }
                    }
                    else
                    {
                        if ((inputMask & 1) == 1 && this.aimOffset > -16)
                        {
                            this.aimOffset -= 4;
                        }

                        if ((inputMask & 2) == 2 && this.aimOffset < 16)
                        {
                            this.aimOffset += 4;
                        }
                    }
                }

                this.spawnPlayerShots();
            }

            // Groups whose sequence entry is 3 spawn as rows of four, all others as pairs; past
            // the end of the table formation stays 0 and spawnEnemies makes nothing.
            int formation = 0;

            if (this.enemyGroupIndex < GameData.sequenceTable[this.stageIndex].length)
            {
                formation = GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] == 3 ? 4 : 2;
            }

            // The hillSpawns tables are read as triples of time in 10-tick units, a coordinate and a
            // kind. The length - 2 bound keeps the whole triple inside the array.
            if (this.spawnIndexA < GameData.hillSpawnsOne.length - 2 && this.gameTick >= GameData.hillSpawnsOne[this.spawnIndexA] * 10)
            {
                // Before tick 800 obstacles enter at row 0 in the listed column. A time entry of 0
                // places one at row 100 without claiming grid cells, so it does not block the
                // player. Later they enter at the listed row from column -20, or from column 196
                // when the ground moves left.
                if (this.gameTick < 800)
                {
                    if (GameData.hillSpawnsOne[this.spawnIndexA] == 0)
                    {
                        this.hillOne = new Piece(GameData.hillSpawnsOne[this.spawnIndexA + 1], 100, GameData.hillSpawnsOne[this.spawnIndexA + 2]);
                    }
                    else
                    {
                        this.hillOne = new Piece(GameData.hillSpawnsOne[this.spawnIndexA + 1], 0, GameData.hillSpawnsOne[this.spawnIndexA + 2]);
                        this.hillOne.occupyCells();
                    }
                }
                else
                {
                    this.hillOne = new Piece(this.scrollMode == 8 ? 196 : -20, GameData.hillSpawnsOne[this.spawnIndexA + 1], GameData.hillSpawnsOne[this.spawnIndexA + 2]);
                    this.hillOne.occupyCells();
                }

                // Each spawn consumes one triple, so a table yields at most one hill per frame
                // even if several times have passed.
                this.spawnIndexA += 3;
            }

            if (this.spawnIndexB < GameData.hillSpawnsTwo.length - 2 && this.gameTick >= GameData.hillSpawnsTwo[this.spawnIndexB] * 10)
            {
                if (this.gameTick < 800)
                {
                    if (GameData.hillSpawnsTwo[this.spawnIndexB] == 0)
                    {
                        this.hillTwo = new Piece(GameData.hillSpawnsTwo[this.spawnIndexB + 1], 100, GameData.hillSpawnsTwo[this.spawnIndexB + 2]);
                    }
                    else
                    {
                        this.hillTwo = new Piece(GameData.hillSpawnsTwo[this.spawnIndexB + 1], 0, GameData.hillSpawnsTwo[this.spawnIndexB + 2]);
                        this.hillTwo.occupyCells();
                    }
                }
                else
                {
                    this.hillTwo = new Piece(this.scrollMode == 8 ? 196 : -20, GameData.hillSpawnsTwo[this.spawnIndexB + 1], GameData.hillSpawnsTwo[this.spawnIndexB + 2]);
                    this.hillTwo.occupyCells();
                }

                this.spawnIndexB += 3;
            }

            if (this.spawnIndexC < GameData.hillSpawnsThree.length - 2 && this.gameTick >= GameData.hillSpawnsThree[this.spawnIndexC] * 10)
            {
                if (this.gameTick < 800)
                {
                    if (GameData.hillSpawnsThree[this.spawnIndexC] == 0)
                    {
                        this.hillThree = new Piece(GameData.hillSpawnsThree[this.spawnIndexC + 1], 100, GameData.hillSpawnsThree[this.spawnIndexC + 2]);
                    }
                    else
                    {
                        this.hillThree = new Piece(GameData.hillSpawnsThree[this.spawnIndexC + 1], 0, GameData.hillSpawnsThree[this.spawnIndexC + 2]);
                        this.hillThree.occupyCells();
                    }
                }
                else
                {
                    this.hillThree = new Piece(this.scrollMode == 8 ? 196 : -20, GameData.hillSpawnsThree[this.spawnIndexC + 1], GameData.hillSpawnsThree[this.spawnIndexC + 2]);
                    this.hillThree.occupyCells();
                }

                this.spawnIndexC += 3;
            }

            // A group is due once gameTick passes its spacingsA time multiplied by 10.
            if (this.enemyGroupIndex < GameData.spacingsA[this.stageIndex].length && this.gameTick > GameData.spacingsA[this.stageIndex][this.enemyGroupIndex] * 10)
            {
                // Each later spawn of the group starts with count 12 higher, so it waits 12 more
                // count units before moving and the enemies arrive in a file.
                this.entryWait = 0;

                // Passes when the track value is 0 or has exactly one of the bits 1 to 32 within
                // the low eight bits. A value such as 5, with two bits set, fails all six tests
                // and the group is skipped, so at most one of the branches below spawns.
                if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 254) == 0 || (GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 253) == 0 || (GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 251) == 0 || (GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 247) == 0 || (GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 239) == 0 || (GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 223) == 0)
                {
                    // Track bit 1 spawns kind 1, bit 2 kind 2, and so on up to bit 32 for kind 6.
                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 1) == 1)
                    {
                        // The number of spawn calls is duration / formation; a duration of 8 with
                        // pairs makes 4 calls, 8 enemies, with entry waits 0, 12, 24 and 36.
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(1, formation);
                            this.entryWait += 12;
                        }
                    }

                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 2) == 2)
                    {
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(2, formation);
                            this.entryWait += 12;
                        }
                    }

                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 4) == 4)
                    {
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(3, formation);
                            this.entryWait += 12;
                        }
                    }

                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 8) == 8)
                    {
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(4, formation);
                            this.entryWait += 12;
                        }
                    }

                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 16) == 16)
                    {
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(5, formation);
                            this.entryWait += 12;
                        }
                    }

                    if ((GameData.trackTable[this.stageIndex][this.enemyGroupIndex] & 32) == 32)
                    {
                        for (int member = 0; member < GameData.durationsTable[this.stageIndex][this.enemyGroupIndex] / formation; ++member)
                        {
                            this.spawnEnemies(6, formation);
                            this.entryWait += 12;
                        }
                    }
                }

                // Advances past skipped groups too, so the timeline never stalls on a value that
                // spawns nothing.
                ++this.enemyGroupIndex;
            }

            // The boss appears after tick 1800 in every stage, once, because bossEnemy stays set
            // until its death sequence ends and play stops then.
            int[] thresholds = {1800, 1800, 1800};

            if (this.gameTick > thresholds[this.stageIndex] && this.bossEnemy == null)
            {
                switch (this.stageIndex)
                {
                    case 0:
                        // Stage 0's boss enters from the left at x -48 moving right; the others
                        // enter from x 220 moving left, at 100 units, 4 px per move.
                        this.bossEnemy = new PathMover(-48, 30);
                        this.bossEnemy.type = GameData.KIND_D1;
                        this.bossEnemy.speedX = 100;
                        break;

                    case 1:
                        this.bossEnemy = new PathMover(220, 60);
                        this.bossEnemy.type = GameData.KIND_D2;
                        this.bossEnemy.speedX = -100;
                        break;

                    case 2:
                        this.bossEnemy = new PathMover(220, 60);
                        this.bossEnemy.type = GameData.KIND_D3;
                        this.bossEnemy.speedX = -100;
                }

                // bossEnemy.tick is the next index into OFFSETS_B, and bossAnimTimer holds off the
                // first path change for 50 frames.
                this.bossEnemy.configure();
                this.bossEnemy.occupyGrid();
                this.bossEnemy.tick = 1;
                this.bossEnemy.speedY = 0;
                this.bossAnimTimer = 50;
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at gameControl").append(ex.toString()).toString());
        }
    }

    /**
     * Pushes the shots of one volley onto playerShotHead and, with the assist upgrade, assist
     * shots onto assistShotHead. updateGame calls it only on firing ticks with an active player.
     */
    private void spawnPlayerShots()
    {
        // Unupgraded: one shot from the player's centre, 10 px up, with 50 as its fourth
        // constructor value.
        if (this.fireLevel == 0)
        {
            if (this.playerShotHead == null)
            {
                this.playerShotHead = new Token(this.player.getCol(), this.player.getRow() - 10, this.player.type, 50);
                this.playerShotHead.setActive(true);
            }
            else
            {
                Token node = new Token(this.player.getCol(), this.player.getRow() - 10, this.player.type, 50);
                node.below = this.playerShotHead;
                this.playerShotHead.above = node;
                this.playerShotHead = node;
                this.playerShotHead.setActive(true);
            }
        }

        // Upgraded: two shots 10 px left and right of centre; the fourth value rises 50 per level
        // above 1, giving 50, 100 and 150 for levels 1 to 3. Type 2 splays them outward at 25
        // units, 1 px, per move; type 1 gives both the current aimOffset.
        if (this.fireLevel > 0)
        {
            if (this.playerShotHead == null)
            {
                this.playerShotHead = new Token(this.player.getCol() - 10, this.player.getRow() - 10, this.player.type, 50 + 50 * (this.fireLevel - 1));
                this.playerShotHead.setActive(true);

                if (this.player.type == 2)
                {
                    this.playerShotHead.speedX = -25;
                }

                if (this.player.type == 1)
                {
                    this.playerShotHead.speedX = this.aimOffset;
                }
            }
            else
            {
                Token node = new Token(this.player.getCol() - 10, this.player.getRow() - 10, this.player.type, 50 + 50 * (this.fireLevel - 1));
                node.below = this.playerShotHead;
                this.playerShotHead.above = node;
                this.playerShotHead = node;
                this.playerShotHead.setActive(true);

                if (this.player.type == 2)
                {
                    this.playerShotHead.speedX = -25;
                }

                if (this.player.type == 1)
                {
                    this.playerShotHead.speedX = this.aimOffset;
                }
            }

            Token node = new Token(this.player.getCol() + 10, this.player.getRow() - 10, this.player.type, 50 + 50 * (this.fireLevel - 1));
            node.below = this.playerShotHead;
            this.playerShotHead.above = node;
            this.playerShotHead = node;
            this.playerShotHead.setActive(true);

            if (this.player.type == 2)
            {
                this.playerShotHead.speedX = 25;
            }

            if (this.player.type == 1)
            {
                this.playerShotHead.speedX = this.aimOffset;
            }
        }

        // Assist pair 15 px to each side and 20 px up, on ticks divisible by 4. Because this
        // method runs only every 2nd or 3rd tick, the assist fires every 4 ticks when fire is
        // upgraded and every 12 ticks at fireLevel 0.
        if (this.assistLevel > 0 && this.gameTick % 4 == 0)
        {
            if (this.assistShotHead == null)
            {
                // Math.max keeps the fourth value at 50 for fireLevel 0 as well as 1.
                this.assistShotHead = new Token(this.player.getCol() - 15, this.player.getRow() - 20, this.player.type, 50 + 50 * Math.max(this.fireLevel - 1, 0));
                this.assistShotHead.setActive(true);

                if (this.player.type == 0)
                {
                    this.assistShotHead.speedX = -25;
                }
            }
            else
            {
                Token node = new Token(this.player.getCol() - 15, this.player.getRow() - 20, this.player.type, 50 + 50 * Math.max(this.fireLevel - 1, 0));
                node.below = this.assistShotHead;
                this.assistShotHead.above = node;
                this.assistShotHead = node;
                this.assistShotHead.setActive(true);

                if (this.player.type == 0)
                {
                    this.assistShotHead.speedX = -25;
                }
            }

            Token node = new Token(this.player.getCol() + 15, this.player.getRow() - 20, this.player.type, 50 + 50 * Math.max(this.fireLevel - 1, 0));
            node.below = this.assistShotHead;
            this.assistShotHead.above = node;
            this.assistShotHead = node;
            this.assistShotHead.setActive(true);

            // Only type 0 splays its assist shots; other types leave speedX as the constructor set
            // it.
            if (this.player.type == 0)
            {
                this.assistShotHead.speedX = 25;
            }
        }
    }

    /**
     * Pushes one enemy volley at (x, y) onto enemyShots. abs(dir) picks the pattern, so the
     * negative type of a mirrored enemy fires the same pattern; other values spawn nothing. Speeds
     * are in 25ths of a pixel per frame, so 100 is 4 px.
     */
    private void spawnBurst(int x, int y, int life, int dir)
    {
        switch (Math.abs(dir))
        {
            case 1:
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x, y, GameData.SLOT_0, life);
                }
                else
                {
                    Token node = new Token(x, y, GameData.SLOT_0, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                }

                // Pattern 1 always moves down at 100 with a sideways speed from dx / dy toward the
                // player. Enemy at (50, 40), player at (90, 140): dx 40, dy 100, so speedX is 100
                // * 40 / 100 = 40, 1.6 px per frame.
                this.enemyShots.speedY = 100;

                if (this.player.getRow() != y)
                {
                    this.enemyShots.speedX = this.enemyShots.speedY * ((this.player.getCol() - x) * 100 / (this.player.getRow() - y)) / 100;
                }
                else
                {
                    // On the player's row the ratio would divide by zero, so the shot goes right
                    // at 100 instead.
                    this.enemyShots.speedY = 0;
                    this.enemyShots.speedX = 100;
                }

                break;

            case 2:
            {
                // Pattern 2: three shots, one straight down and two diagonals of 70 on each axis,
                // close to 100 in total length.
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x, y, GameData.SLOT_1, life);
                    this.enemyShots.speedY = 100;
                    this.enemyShots.speedX = 0;
                }
                else
                {
                    Token node = new Token(x, y, GameData.SLOT_1, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                    this.enemyShots.speedY = 100;
                    this.enemyShots.speedX = 0;
                }

                Token node = new Token(x, y, GameData.SLOT_1, life);
                node.below = this.enemyShots;
                this.enemyShots.above = node;
                this.enemyShots = node;
                this.enemyShots.speedY = 70;
                this.enemyShots.speedX = 70;
                Token node1 = new Token(x, y, GameData.SLOT_1, life);
                node1.below = this.enemyShots;
                this.enemyShots.above = node1;
                this.enemyShots = node1;
                this.enemyShots.speedY = 70;
                this.enemyShots.speedX = -70;
                break;
            }

            case 3:
            {
                // Pattern 3: three parallel shots straight down, 10 px apart.
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x, y, GameData.SLOT_2, life);
                    this.enemyShots.speedY = 100;
                    this.enemyShots.speedX = 0;
                }
                else
                {
                    Token node = new Token(x, y, GameData.SLOT_2, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                    this.enemyShots.speedY = 100;
                    this.enemyShots.speedX = 0;
                }

                Token node = new Token(x - 10, y, GameData.SLOT_2, life);
                node.below = this.enemyShots;
                this.enemyShots.above = node;
                this.enemyShots = node;
                this.enemyShots.speedY = 100;
                this.enemyShots.speedX = 0;
                Token node2 = new Token(x + 10, y, GameData.SLOT_2, life);
                node2.below = this.enemyShots;
                this.enemyShots.above = node2;
                this.enemyShots = node2;
                this.enemyShots.speedY = 100;
                this.enemyShots.speedX = 0;
                break;
            }

            case 4:
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x, y, GameData.SLOT_0, life);
                }
                else
                {
                    Token node = new Token(x, y, GameData.SLOT_0, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                }

                // Pattern 4 aims up or down depending on which side the player is. Player 100 px
                // above and 40 px right: the ratio is 40 * 100 / -100 = -40, and speedX is -100 *
                // -40 / 100 = 40, so it still heads right. On the same row it goes straight left
                // or right.
                if (this.enemyShots.getRow() < this.player.getRow())
                {
                    this.enemyShots.speedY = 100;
                    this.enemyShots.speedX = this.enemyShots.speedY * ((this.player.getCol() - x) * 100 / (this.player.getRow() - y)) / 100;
                }
                else if (this.enemyShots.getRow() > this.player.getRow())
                {
                    this.enemyShots.speedY = -100;
                    this.enemyShots.speedX = this.enemyShots.speedY * ((this.player.getCol() - x) * 100 / (this.player.getRow() - y)) / 100;
                }
                else
                {
                    this.enemyShots.speedY = 0;

                    if (this.enemyShots.getCol() > this.player.getCol())
                    {
                        this.enemyShots.speedX = -100;
                    }
                    else
                    {
                        this.enemyShots.speedX = 100;
                    }
                }

                break;

            case 5:
            {
                // Pattern 5: two straight shots 10 px either side, plus a diagonal from each, the
                // left one going down-left and the right one down-right.
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x - 10, y, GameData.SLOT_1, life);
                }
                else
                {
                    Token node = new Token(x - 10, y, GameData.SLOT_1, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                }

                this.enemyShots.speedY = 100;
                this.enemyShots.speedX = 0;
                Token node = new Token(x + 10, y, GameData.SLOT_1, life);
                node.below = this.enemyShots;
                this.enemyShots.above = node;
                this.enemyShots = node;
                this.enemyShots.speedY = 100;
                this.enemyShots.speedX = 0;
                Token node3 = new Token(x - 10, y, GameData.SLOT_1, life);
                node3.below = this.enemyShots;
                this.enemyShots.above = node3;
                this.enemyShots = node3;
                this.enemyShots.speedY = 70;
                this.enemyShots.speedX = -70;
                Token node4 = new Token(x + 10, y, GameData.SLOT_1, life);
                node4.below = this.enemyShots;
                this.enemyShots.above = node4;
                this.enemyShots = node4;
                this.enemyShots.speedY = 70;
                this.enemyShots.speedX = 70;
                break;
            }

            case 6:
            {
                // Pattern 6: eight shots from one point in a ring, pushed in the order up,
                // down-left, down, down-right, right, up-right, left, up-left.
                if (this.enemyShots == null)
                {
                    this.enemyShots = new Token(x, y, GameData.SLOT_4, life);
                    this.enemyShots.speedX = 0;
                    this.enemyShots.speedY = -100;
                }
                else
                {
                    Token node = new Token(x, y, GameData.SLOT_4, life);
                    node.below = this.enemyShots;
                    this.enemyShots.above = node;
                    this.enemyShots = node;
                    this.enemyShots.speedX = 0;
                    this.enemyShots.speedY = -100;
                }

                Token node = new Token(x, y, GameData.SLOT_4, life);
                node.below = this.enemyShots;
                this.enemyShots.above = node;
                this.enemyShots = node;
                this.enemyShots.speedX = -70;
                this.enemyShots.speedY = 70;
                Token node5 = new Token(x, y, GameData.SLOT_4, life);
                node5.below = this.enemyShots;
                this.enemyShots.above = node5;
                this.enemyShots = node5;
                this.enemyShots.speedX = 0;
                this.enemyShots.speedY = 100;
                Token node6 = new Token(x, y, GameData.SLOT_4, life);
                node6.below = this.enemyShots;
                this.enemyShots.above = node6;
                this.enemyShots = node6;
                this.enemyShots.speedX = 70;
                this.enemyShots.speedY = 70;
                Token node7 = new Token(x, y, GameData.SLOT_4, life);
                node7.below = this.enemyShots;
                this.enemyShots.above = node7;
                this.enemyShots = node7;
                this.enemyShots.speedX = 100;
                this.enemyShots.speedY = 0;
                Token node8 = new Token(x, y, GameData.SLOT_4, life);
                node8.below = this.enemyShots;
                this.enemyShots.above = node8;
                this.enemyShots = node8;
                this.enemyShots.speedX = 70;
                this.enemyShots.speedY = -70;
                Token node9 = new Token(x, y, GameData.SLOT_4, life);
                node9.below = this.enemyShots;
                this.enemyShots.above = node9;
                this.enemyShots = node9;
                this.enemyShots.speedX = -100;
                this.enemyShots.speedY = 0;
                Token node10 = new Token(x, y, GameData.SLOT_4, life);
                node10.below = this.enemyShots;
                this.enemyShots.above = node10;
                this.enemyShots = node10;
                this.enemyShots.speedX = -70;
                this.enemyShots.speedY = -70;
                break;
            }
        }
    }

    /**
     * formation 2 spawns a mirrored pair; the right member gets type -kind, and every user takes
     * abs() of it. formation 4 spawns four at 1/5, 2/5, 3/5 and 4/5 of the width (35, 70, 105,
     * 140 px) at row 40. Any other formation spawns nothing. The sequence entry minus 1 picks the
     * path tables, so entries must start at 1.
     */
    private void spawnEnemies(int kind, int formation)
    {
        if (formation == 2)
        {
            // Sequence entry 8 places the pair on the two screen edges, x 0 and 176, at row 100
            // instead of at 35 and 140 on row 40.
            if (GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] == 8)
            {
                if (this.enemyHead == null)
                {
                    this.enemyHead = new PathMover(0, 100);
                    this.enemyHead.setActive(true);
                    this.enemyHead.type = kind;
                    this.enemyHead.configure();
                    // count holds the entry wait; updateEnemies spends it before the enemy starts
                    // along its path.
                    this.enemyHead.count = this.entryWait;
                    this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
                }
                else
                {
                    PathMover pathNode = new PathMover(0, 100);
                    // Each new enemy becomes enemyHead; its head links to the older enemy and the
                    // old head's tail to the new one.
                    pathNode.head = this.enemyHead;
                    this.enemyHead.tail = pathNode;
                    this.enemyHead = pathNode;
                    this.enemyHead.setActive(true);
                    this.enemyHead.type = kind;
                    this.enemyHead.configure();
                    this.enemyHead.count = this.entryWait;
                    this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
                }

                PathMover pathNode = new PathMover(this.screenWidth, 100);
                pathNode.head = this.enemyHead;
                this.enemyHead.tail = pathNode;
                this.enemyHead = pathNode;
                this.enemyHead.setActive(true);
                this.enemyHead.type = -kind;
                this.enemyHead.configure();
                this.enemyHead.count = this.entryWait;
                this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            }
            else
            {
                if (this.enemyHead == null)
                {
                    this.enemyHead = new PathMover(this.screenWidth / 5, 40);
                    this.enemyHead.setActive(true);
                    this.enemyHead.type = kind;
                    this.enemyHead.configure();
                    this.enemyHead.count = this.entryWait;
                    this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
                }
                else
                {
                    PathMover pathNode = new PathMover(this.screenWidth / 5, 40);
                    pathNode.head = this.enemyHead;
                    this.enemyHead.tail = pathNode;
                    this.enemyHead = pathNode;
                    this.enemyHead.setActive(true);
                    this.enemyHead.type = kind;
                    this.enemyHead.configure();
                    this.enemyHead.count = this.entryWait;
                    this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
                }

                PathMover pathNode = new PathMover(this.screenWidth / 5 * 4, 40);
                pathNode.head = this.enemyHead;
                this.enemyHead.tail = pathNode;
                this.enemyHead = pathNode;
                this.enemyHead.setActive(true);
                this.enemyHead.type = -kind;
                this.enemyHead.configure();
                this.enemyHead.count = this.entryWait;
                this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            }
        }
        else if (formation == 4)
        {
            if (this.enemyHead == null)
            {
                this.enemyHead = new PathMover(this.screenWidth / 5, 40);
                this.enemyHead.setActive(true);
                this.enemyHead.type = kind;
                this.enemyHead.configure();
                this.enemyHead.count = this.entryWait;
                this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            }
            else
            {
                PathMover pathNode = new PathMover(this.screenWidth / 5, 40);
                pathNode.head = this.enemyHead;
                this.enemyHead.tail = pathNode;
                this.enemyHead = pathNode;
                this.enemyHead.setActive(true);
                this.enemyHead.type = kind;
                this.enemyHead.configure();
                this.enemyHead.count = this.entryWait;
                this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            }

            PathMover pathNode = new PathMover(this.screenWidth / 5 * 2, 40);
            pathNode.head = this.enemyHead;
            this.enemyHead.tail = pathNode;
            this.enemyHead = pathNode;
            this.enemyHead.setActive(true);
            this.enemyHead.type = kind;
            this.enemyHead.configure();
            this.enemyHead.count = this.entryWait;
            this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            PathMover pathNode1 = new PathMover(this.screenWidth / 5 * 3, 40);
            pathNode1.head = this.enemyHead;
            this.enemyHead.tail = pathNode1;
            this.enemyHead = pathNode1;
            this.enemyHead.setActive(true);
            this.enemyHead.type = kind;
            this.enemyHead.configure();
            this.enemyHead.count = this.entryWait;
            this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
            PathMover pathNode2 = new PathMover(this.screenWidth / 5 * 4, 40);
            pathNode2.head = this.enemyHead;
            this.enemyHead.tail = pathNode2;
            this.enemyHead = pathNode2;
            this.enemyHead.setActive(true);
            this.enemyHead.type = kind;
            this.enemyHead.configure();
            this.enemyHead.count = this.entryWait;
            this.enemyHead.setPath(GameData.BITMASKS[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1], 0L, GameData.OFFSETS_A[GameData.sequenceTable[this.stageIndex][this.enemyGroupIndex] - 1]);
        }
    }

    /**
     * Runs the player each play frame: slides a new or knocked-out player in from below, applies
     * input and terrain, charges specials and fountain effects, handles pickups, enemy contact and
     * the shop, then draws the sprite and the special effect. Exceptions are printed and end the
     * frame.
     */
    private void updatePlayer()
    {
        try
        {
            // The player is created lazily below the screen at x 88, row 240, after the story
            // screen cleared the field.
            if (this.player == null)
            {
                this.player = new Player2(88, 240, this.playerRole);
                this.player.layer = 0;
                this.player.setInvincible(true);
            }

            // Entry phase: health is refilled and the sprite slides up 8 px per frame from 240
            // until introStep reaches player.reloadTime, then the player becomes active. If
            // reloadTime were 10 it would stop at row 160. With no lives left this is skipped.
            if (this.player.layer == 0 && this.lives > 0)
            {
                this.player.delay = 2000;
                this.specialTimer = 0;

                if (this.introStep++ < this.player.reloadTime)
                {
                    // Positions are stored in 25ths of a pixel, hence the factor 25.
                    this.player.posY = (240 - this.introStep * 8) * 25;
                }
                else
                {
                    this.player.layer = 1;
                    this.player.setActive(true);
                    this.introStep = 0;
                }

                // The entry slide draws the sprite here, since the drawing code further down runs
                // only for an active player.
                int spriteW = this.characterImage.getWidth() / 6;
                int col = this.player.getCol();
                int row = this.player.getRow();
                graphics.setClip(col - spriteW / 2, row - this.characterImage.getHeight() + 10, spriteW, this.characterImage.getHeight());

                switch (this.animFrame % 3)
                {
                    case 0:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW, row + 10, 36);
                        break;

                    case 1:
                    case 3:
                        graphics.drawImage(this.characterImage, col - spriteW / 2, row + 10, 36);
                        break;

                    case 2:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - 2 * spriteW, row + 10, 36);
                }
            }

            // Input, collisions and the rest of the drawing below happen only while the player is
            // active.
            if (this.player.layer != 1)
            {
                return;
            }

            // Only these exact mask values set a speed: single directions 100, 4 px per move, and
            // diagonals 75 per axis. Other combinations, such as left and right together (3), keep
            // the previous speed.
            if (inputMask == 1)
            {
                this.player.speedX = -100;
                this.player.speedY = 0;
            }

            if (inputMask == 2)
            {
                this.player.speedX = 100;
                this.player.speedY = 0;
            }

            if (inputMask == 4)
            {
                this.player.speedY = -100;
                this.player.speedX = 0;
            }

            if (inputMask == 8)
            {
                this.player.speedY = 100;
                this.player.speedX = 0;
            }

            if (inputMask == 5)
            {
                this.player.speedX = -75;
                this.player.speedY = -75;
            }

            if (inputMask == 6)
            {
                this.player.speedX = 75;
                this.player.speedY = -75;
            }

            if (inputMask == 9)
            {
                this.player.speedX = -75;
                this.player.speedY = 75;
            }

            if (inputMask == 10)
            {
                this.player.speedX = 75;
                this.player.speedY = 75;
            }

            if (inputMask == 0)
            {
                this.player.speedX = 0;
                this.player.speedY = 0;
            }

            // Every third tick, so each walking frame shows for three ticks.
            if (this.gameTick % 3 == 0)
            {
                ++this.animFrame;

                if (this.animFrame > 50)
                {
                    this.animFrame = 0;
                }
            }

            // Special charging, checked every 10 ticks while stored specials are below
            // insuranceLevel. Charge rises 1, or 5 within 80 px of a TYPE_102 fountain (6400 is 80
            // squared), up to 100; reaching 100 grants a special. The next check finds 100 and
            // restarts from 0, so from 99 it goes to 100 and a special, then 0 ten ticks later.
            if (this.shotsRemaining < this.insuranceLevel && this.gameTick % 10 == 0)
            {
                if (this.powerCharge < 100)
                {
                    if (this.fountain != null && (this.player.getCol() - this.fountain.getCol()) * (this.player.getCol() - this.fountain.getCol()) + (this.player.getRow() - this.fountain.getRow()) * (this.player.getRow() - this.fountain.getRow()) < 6400 && this.fountain.kind == GameData.TYPE_102)
                    {
                        this.powerCharge += 5;
                    }
                    else
                    {
                        ++this.powerCharge;
                    }

                    if (this.powerCharge > 100)
                    {
                        this.powerCharge = 100;
                    }

                    if (this.powerCharge == 100 && this.shotsRemaining < this.insuranceLevel)
                    {
                        ++this.shotsRemaining; // add ammo
                    }
                }
                else
                {
                    this.powerCharge = 0; // reset power counter
                }
            }

            // A TYPE_101 fountain within 80 px restores 100 health every 10 ticks, capped at 2000.
            if (this.gameTick % 10 == 0 && this.fountain != null && this.fountain.kind == GameData.TYPE_101 && this.player.delay < 2000 && (this.player.getCol() - this.fountain.getCol()) * (this.player.getCol() - this.fountain.getCol()) + (this.player.getRow() - this.fountain.getRow()) * (this.player.getRow() - this.fountain.getRow()) < 6400)
            {
                this.player.delay += 100;

                if (this.player.delay > 2000)
                {
                    this.player.delay = 2000;
                }
            }

            // Each pass tests the cells under the current position and then moves once, so the
            // player can move twice per frame, 8 px on a straight line.
            for (int idx = 0; idx < 2; ++idx) // 2 iterations (move player and collision check)
            {
                int col = this.player.getCol();
                int row = this.player.getRow();

                // Only inside the play area below the HUD, where grid indices are valid: rows 32
                // to 207 and columns 0 to 175 give 0 to 21 in 8-px cells, 0 to 43 in 4-px cells
                // and 0 to 10 in 16-px cells.
                if (row >= 32 && row <= 207 && col >= 0 && col <= 175) // if within game area
                {
                    try
                    {
                        if (GameData.gridMarkers[(row - 32) / 16][col / 16] != null) // if there's an item
                        {
                            Marker marker = (Marker)GameData.gridMarkers[(row - 32) / 16][col / 16]; // pickup on cell
                            // Kinds 0, 1 and 2 are the same kinds addPickup receives as type - 1
                            // from destroyed enemies.
                            switch (marker.type)
                            {
                                case 0:
                                    if (this.materialOne < 99) // collect material one, max 99
                                    {
                                        ++this.materialOne;
                                    }

                                    break;

                                case 1:
                                    if (this.materialTwo < 99) // collect material two, max 99
                                    {
                                        ++this.materialTwo;
                                    }

                                    break;

                                case 2:
                                    if (this.materialThree < 99) // collect material three, max 99
                                    {
                                        ++this.materialThree;
                                    }
                            }

                            marker.vacateGrid(); // free grid cell which was occupied by item

                            if (marker == this.pickupHead) // unlink the collected pickup
                            {
                                this.pickupHead = this.pickupHead.prevMarker;
                            }
                            else
                            {
                                // A marker that is not the head always got a newer neighbour when
                                // it was linked, so nextMarker is set here.
                                marker.nextMarker.prevMarker = marker.prevMarker;

                                if (marker.prevMarker != null)
                                {
                                    marker.prevMarker.nextMarker = marker.nextMarker;
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuffer().append("=-==================-------1").append(col).append(";").append(row).toString());
                    }

                    try
                    {
                        if (this.player.layer != 0 && GameData.gridBullets[(row - 32) / 4][col / 4] != null) // if an enemy is on the player cell and the player is not re-entering
                        {
                            PathMover pathNode = (PathMover)GameData.gridBullets[(row - 32) / 4][col / 4];

                            if (pathNode.delay > this.player.delay) // enemy stronger than player: player loses a life
                            {
                                pathNode.delay -= this.player.delay;
                                this.player.delay = 0;
                                this.player.active = false;
                                this.player.layer = 0;
                                // Knocked out: layer 0 sends the player back through the entry
                                // slide with full health; the enemy keeps the health it had beyond
                                // the player's.
                                --this.lives;

                                if (this.lives == 0)
                                {
                                    this.screenTimer = 5;
                                    this.gameState = 8; // enter fail screen

                                    if (this.soundEnabled)
                                    {
                                        this.playMusic(5);
                                    }
                                }
                            }
                            else // player takes damage and destroys the enemy
                            {
                                // For example, health 2000 against an enemy with 300 leaves the
                                // player with 1700; equal values also count as a win for the
                                // player, who is left at 0 but stays active.
                                this.player.delay -= pathNode.delay;
                                pathNode.delay = 0;
                                pathNode.phase = 2; // enemy starts exploding
                                pathNode.vacateCells(); // free enemy cells
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuffer().append("=-==================-------2").append(col).append(";").append(row).toString());
                    }

                    try
                    {
                        // The shop opens on every frame the player's 8-px cell holds the shop
                        // piece; leaving the shop places the player away from it.
                        if (GameData.gridSprites[(row - 32) / 8][col / 8] != null && GameData.gridSprites[(row - 32) / 8][col / 8].equals(this.shopPiece)) // player touched the shop
                        {
                            this.gameState = 7; // shop
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuffer().append("=-==================-------3").append(col).append(";").append(row).toString());
                    }
                }

                // Terrain checks run only when the next position stays inside the play area;
                // otherwise the player does not move in this pass.
                if (row + this.player.speedY / 25 >= 32 && row + this.player.speedY / 25 <= 207 && col + this.player.speedX / 25 >= 0 && col + this.player.speedX / 25 <= 175)
                {
                    try
                    {
                        // A hill in the cell one move ahead vertically stops vertical motion; the
                        // next checks do the same horizontally and then for the diagonal target,
                        // which stops both. Only the three hill pieces block; the shop and
                        // fountain do not.
                        if (GameData.gridSprites[(row + this.player.speedY / 25 - 32) / 8][col / 8] != null && (GameData.gridSprites[((this.player.posY + this.player.speedY) / 25 - 32) / 8][col / 8].equals(this.hillOne) || GameData.gridSprites[((this.player.posY + this.player.speedY) / 25 - 32) / 8][col / 8].equals(this.hillTwo) || GameData.gridSprites[((this.player.posY + this.player.speedY) / 25 - 32) / 8][col / 8].equals(this.hillThree)))
                        {
                            this.player.speedY = 0;
                        }

                        if (GameData.gridSprites[(row - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8] != null && (GameData.gridSprites[(row - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillOne) || GameData.gridSprites[(row - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillTwo) || GameData.gridSprites[(row - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillThree)))
                        {
                            this.player.speedX = 0;
                        }

                        if (GameData.gridSprites[(row + this.player.speedY / 25 - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8] != null && (GameData.gridSprites[(row + this.player.speedY / 25 - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillOne) || GameData.gridSprites[(row + this.player.speedY / 25 - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillTwo) || GameData.gridSprites[(row + this.player.speedY / 25 - 32) / 8][(this.player.posX + this.player.speedX) / 25 / 8].equals(this.hillThree)))
                        {
                            this.player.speedX = 0;
                            this.player.speedY = 0;
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuffer().append("=-==================-------4").append(col).append(";").append(row).toString());
                    }

                    this.player.move();
                }
            }

            // player sprite animation frame
            int spriteW = this.characterImage.getWidth() / 6;
            // The walking sheet holds six columns of spriteW. Columns 0-2 serve vertical and idle
            // movement, and columns 3-5 moving right. Left reuses 0-2 mirrored with
            // DirectGraphics.FLIP_HORIZONTAL. Shifting the image by k * spriteW inside the
            // spriteW-wide clip shows column k. Anchor 36 is BOTTOM | LEFT.
            int col = this.player.getCol();
            int row = this.player.getRow();

            if ((inputMask & 4) == 4 || (inputMask & 8) == 8)
            {
                graphics.setClip(col - spriteW / 2, row - this.characterImage.getHeight() + 10, spriteW, this.characterImage.getHeight());

                // animFrame % 3 shows sheet columns 1, 0 and 2 in turn.
                switch (this.animFrame % 3)
                {
                    case 0:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW, row + 10, 36);
                        break;

                    case 1:
                    case 3:
                        graphics.drawImage(this.characterImage, col - spriteW / 2, row + 10, 36);
                        break;

                    case 2:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - 2 * spriteW, row + 10, 36);
                }
            }

            if ((inputMask & 1) == 1)
            {
                graphics.setClip(col - spriteW / 2, row - this.characterImage.getHeight() + 10, spriteW, this.characterImage.getHeight());

                switch (this.animFrame % 3)
                {
                    case 0:
                        directGraphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW, row + 10, 36, DirectGraphics.FLIP_HORIZONTAL);
                        break;

                    case 1:
                    case 3:
                        directGraphics.drawImage(this.characterImage, col - spriteW / 2, row + 10, 36, DirectGraphics.FLIP_HORIZONTAL);
                        break;

                    case 2:
                        directGraphics.drawImage(this.characterImage, col - spriteW / 2 - 2 * spriteW, row + 10, 36, DirectGraphics.FLIP_HORIZONTAL);
                }
            }

            if ((inputMask & 2) == 2)
            {
                graphics.setClip(col - spriteW / 2, row - this.characterImage.getHeight() + 10, spriteW, this.characterImage.getHeight());

                // Right-moving frames use columns 4, 3 and 5 in the same order.
                switch (this.animFrame % 3)
                {
                    case 0:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW * 4, row + 10, 36);
                        break;

                    case 1:
                    case 3:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW * 3, row + 10, 36);
                        break;

                    case 2:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - 5 * spriteW, row + 10, 36);
                }
            }

            if (inputMask == 0)
            {
                graphics.setClip(col - spriteW / 2, row - this.characterImage.getHeight() + 10, spriteW, this.characterImage.getHeight());

                switch (this.animFrame % 3)
                {
                    case 0:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - spriteW, row + 10, 36);
                        break;

                    case 1:
                    case 3:
                        graphics.drawImage(this.characterImage, col - spriteW / 2, row + 10, 36);
                        break;

                    case 2:
                        graphics.drawImage(this.characterImage, col - spriteW / 2 - 2 * spriteW, row + 10, 36);
                }
            }

            // The special's effect plays while specialTimer counts down: starting at 14, it draws
            // specialOffsets entries 0 to 13 over 14 frames, and the frame after it passes 0
            // clears specialActive. Role 1 starts at 30 and draws no effect.
            if (this.specialActive)
            {
                if (--this.specialTimer >= 0)
                {
                    if (this.playerRole != 1)
                    {
                        graphics.setClip(this.player.getCol() - 66 + 5, this.player.getRow() - 67 - 10, 132, 134);
                        // The effect is 132 by 134 px around the player, with the image shifted by
                        // the current frame's offset.
                        graphics.drawImage(this.superEffect, this.player.getCol() - this.specialOffsets[13 - this.specialTimer][0] - 66 + 5, this.player.getRow() - 67, 0);
                    }
                }
                else
                {
                    this.specialActive = false;
                    this.specialTimer = 0;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at drawPlayer()!====>").append(ex.toString()).toString());
        }
    }

    /**
     * Moves, collides, draws and unlinks the player's shots, then the assist shots. Each active
     * shot takes four 1-px steps up per frame, testing gridBullets after each step, but is drawn
     * only after the first step.
     */
    private void updatePlayerShots()
    {
        try
        {
            if (this.playerShotHead != null)
            {
                Token shot = this.playerShotHead;

                do
                {
                    if (shot.active)
                    {
                        for (int idx = 0; idx < 4; ++idx)
                        {
                            if (shot != null && shot.hitFrame == -1)
                            {
                                shot.posY -= 25;
                                shot.posX += shot.speedX;

                                // A shot leaving rows 0 to 228 is unlinked; the loop keeps its
                                // reference, whose below link still leads on to the older shots.
                                if (shot.getRow() < 0 || shot.getRow() > 228)
                                {
                                    if (shot.equals(this.playerShotHead))
                                    {
                                        shot = this.playerShotHead = shot.below;
                                    }
                                    else
                                    {
                                        shot.above.below = shot.below;

                                        if (shot.below != null)
                                        {
                                            shot.below.above = shot.above;
                                        }
                                    }
                                }
                            }

                            if (shot != null)
                            {
                                int col = shot.getCol();
                                int row = shot.getRow();

                                // Hit test on the 4-px enemy cell one up and one left of the next
                                // position, within indices 0 to 43. At row 100, column 60 with no
                                // sideways speed that is cell (16, 14).
                                if ((row + shot.speedY / 25 - 32) / 4 - 1 >= 0 && (row + shot.speedY / 25 - 32) / 4 - 1 <= 43 && (col + shot.speedX / 25) / 4 - 1 >= 0 && (col + shot.speedX / 25) / 4 - 1 <= 43 && GameData.gridBullets[(row + shot.speedY / 25 - 32) / 4 - 1][(col + shot.speedX / 25) / 4 - 1] != null && shot.hitFrame == -1)
                                {
                                    ((PathMover)GameData.gridBullets[(row + shot.speedY / 25 - 32) / 4 - 1][(col + shot.speedX / 25) / 4 - 1]).delay -= shot.damage;

                                    // A hit subtracts shot.damage from the enemy's health; at 0 or
                                    // below the enemy enters its explosion (phase 2) and its cells
                                    // are vacated.
                                    if (((PathMover)GameData.gridBullets[(row + shot.speedY / 25 - 32) / 4 - 1][(col + shot.speedX / 25) / 4 - 1]).delay <= 0)
                                    {
                                        ((PathMover)GameData.gridBullets[(row + shot.speedY / 25 - 32) / 4 - 1][(col + shot.speedX / 25) / 4 - 1]).phase = 2;
                                        ((PathMover)GameData.gridBullets[(row + shot.speedY / 25 - 32) / 4 - 1][(col + shot.speedX / 25) / 4 - 1]).vacateCells();
                                    }

                                    // hitFrame 2 marks the shot as spent. Only -1 moves and
                                    // hits; the spent shot counts down to 0 and is unlinked.
                                    shot.hitFrame = 2;
                                }
                            }

                            if (shot != null && idx == 0)
                            {
                                // Frame choice by fire level: levels 0 and 1 both use frame 0, 2
                                // uses frame 1 and 3 frame 2, each subW wide.
                                int subW = this.bulletWidths[Math.abs(shot.kind)];
                                int height = this.bulletImages[Math.abs(shot.kind)].getHeight();
                                int col = shot.getCol();

                                if (shot.hitFrame == -1)
                                {
                                    graphics.setClip(col - subW / 2, shot.getRow() - height / 2, subW, height);
                                    graphics.drawImage(this.bulletImages[Math.abs(shot.kind)], col - subW / 2 - (this.fireLevel > 0 ? this.fireLevel - 1 : this.fireLevel) * subW, shot.getRow() - height / 2, 20);
                                }
                                else if (shot.hitFrame > 0)
                                {
                                    // Impact animation: hitFrame 2 draws bloodEffect frame 1, then
                                    // frame 0, and at 0 the frame is drawn once more and the shot
                                    // unlinked, three frames in all.
                                    --shot.hitFrame;
                                    graphics.setClip(shot.getCol() - 11, shot.getRow() - 13 - 8, 23, 26);
                                    graphics.drawImage(this.bloodEffect, shot.getCol() - 11 - shot.hitFrame * 23, shot.getRow() - 13 - 8, 0);
                                }
                                else if (shot.hitFrame == 0)
                                {
                                    graphics.setClip(shot.getCol() - 11, shot.getRow() - 13 - 8, 23, 26);
                                    graphics.drawImage(this.bloodEffect, shot.getCol() - 11 - shot.hitFrame * 23, shot.getRow() - 13 - 8, 0);

                                    if (shot.equals(this.playerShotHead))
                                    {
                                        shot = this.playerShotHead = shot.below;
                                    }
                                    else
                                    {
                                        shot.above.below = shot.below;

                                        if (shot.below != null)
                                        {
                                            shot.below.above = shot.above;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (shot != null)
                    {
                        shot = shot.below;
                    }
                }
                while (shot != null);
            }

            if (this.assistShotHead != null)
            {
                Token assist = this.assistShotHead;

                while (assist != null)
                {
                    // Only assist shots that have not hit are moved and tested.
                    if (assist.active && assist.hitFrame == -1)
                    {
                        for (int idx = 0; idx < 4; ++idx)
                        {
                            if (assist != null)
                            {
                                assist.posY -= 25;
                                assist.posX += assist.speedX;

                                // Assist shots also end once more than 50 + 30 * assistLevel px
                                // from the player's row, 110 px at level 2, and above row 30 where
                                // the HUD begins.
                                if (assist.getRow() < 30 || assist.getRow() > 228 || Math.abs(assist.getRow() - this.player.getRow()) > 50 + this.assistLevel * 30)
                                {
                                    if (assist == this.assistShotHead)
                                    {
                                        assist = this.assistShotHead = assist.below;
                                    }
                                    else
                                    {
                                        assist.above.below = assist.below;

                                        if (assist.below != null)
                                        {
                                            assist.below.above = assist.above;
                                        }
                                    }
                                }
                            }

                            if (assist != null)
                            {
                                int col = assist.getCol();
                                int row = assist.getRow();

                                if ((row + assist.speedY / 25 - 32) / 4 - 1 >= 0 && (row + assist.speedY / 25 - 32) / 4 - 1 <= 43 && (col + assist.speedX / 25) / 4 - 1 >= 0 && (col + assist.speedX / 25) / 4 - 1 <= 43 && GameData.gridBullets[(row + assist.speedY / 25 - 32) / 4 - 1][(col + assist.speedX / 25) / 4 - 1] != null && assist.hitFrame == -1)
                                {
                                    ((PathMover)GameData.gridBullets[(row + assist.speedY / 25 - 32) / 4 - 1][(col + assist.speedX / 25) / 4 - 1]).delay -= assist.damage;

                                    if (((PathMover)GameData.gridBullets[(row + assist.speedY / 25 - 32) / 4 - 1][(col + assist.speedX / 25) / 4 - 1]).delay <= 0)
                                    {
                                        ((PathMover)GameData.gridBullets[(row + assist.speedY / 25 - 32) / 4 - 1][(col + assist.speedX / 25) / 4 - 1]).phase = 2;
                                        ((PathMover)GameData.gridBullets[(row + assist.speedY / 25 - 32) / 4 - 1][(col + assist.speedX / 25) / 4 - 1]).vacateCells();
                                    }

                                    // Assist shots are unlinked as soon as they hit, with no
                                    // impact frames.
                                    if (assist.equals(this.assistShotHead))
                                    {
                                        assist = this.assistShotHead = this.assistShotHead.below;
                                    }
                                    else
                                    {
                                        assist.above.below = assist.below;

                                        if (assist.below != null)
                                        {
                                            assist.below.above = assist.above;
                                        }
                                    }
                                }
                            }

                            if (assist != null)
                            {
                                int subW = 12;
                                int subH = 12;
                                int col = assist.getCol();
                                int row = assist.getRow();
                                // 12-px frames; column assistLevel - 1 of playerBulletImages sets
                                // the look for the level.
                                graphics.setClip(col - subW / 2, row - subH / 2, 12, subH);

                                if (idx == 0)
                                {
                                    if (assist.speedX > 0)
                                    {
                                        graphics.drawImage(this.playerBulletImages[assist.kind], col - 6 - (this.assistLevel - 1) * 12, row - subH / 2, 20);
                                    }
                                    else
                                    {
                                        graphics.drawImage(this.playerBulletImages[assist.kind], col - 6 - (this.assistLevel - 1) * 12, row - subH / 2, 20);
                                    }
                                }
                            }
                        }
                    }

                    if (assist != null)
                    {
                        assist = assist.below;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("Error at drawPBullet").append(ex.getMessage()).toString());
        }
    }

    /**
     * Moves each enemy shot by its full speed once per frame, draws it, drops it off screen, and
     * applies it to the player if it passes within 5 px.
     */
    private void updateEnemyShots()
    {
        try
        {
            if (this.enemyShots != null)
            {
                Token shot = this.enemyShots;

                do
                {
                    if (shot != null)
                    {
                        shot.posX += shot.speedX;
                        shot.posY += shot.speedY;

                        // Kinds below 4 use 12-px frames: kind 1 picks its frame from direction
                        // (straight, frame 1 rightward, frame 0 mirrored leftward) and the other
                        // small kinds show the current stage's frame. Kinds 4 and up use 16-px
                        // frames that cycle every tick.
                        if (shot.kind < 4)
                        {
                            if (shot.kind == 1)
                            {
                                if (shot.speedX == 0)
                                {
                                    graphics.setClip(shot.getCol() - 6, shot.getRow() - 6, 12, 12);
                                    graphics.drawImage(this.enemyBulletImages[shot.kind], shot.getCol() - 6, shot.getRow() - 6, 0);
                                }
                                else if (shot.speedX > 0)
                                {
                                    graphics.setClip(shot.getCol() - 6, shot.getRow() - 6, 12, 12);
                                    graphics.drawImage(this.enemyBulletImages[shot.kind], shot.getCol() - 6 - 12, shot.getRow() - 6, 0);
                                }
                                else
                                {
                                    graphics.setClip(shot.getCol() - 6, shot.getRow() - 6, 12, 12);
                                    directGraphics.drawImage(this.enemyBulletImages[shot.kind], shot.getCol() - 6, shot.getRow() - 6, 0, DirectGraphics.FLIP_HORIZONTAL);
                                }
                            }
                            else
                            {
                                graphics.setClip(shot.getCol() - 6, shot.getRow() - 6, 12, 12);
                                graphics.drawImage(this.enemyBulletImages[shot.kind], shot.getCol() - 6 - this.stageIndex * 12, shot.getRow() - 6, 0);
                            }
                        }
                        else
                        {
                            graphics.setClip(shot.getCol() - 8, shot.getRow() - 8, 16, 16);
                            graphics.drawImage(this.enemyBulletImages[shot.kind], shot.getCol() - 8 - this.gameTick % 3 * 16, shot.getRow() - 8, 0);
                        }

                        // Shots outside x 0 to 180 or y 0 to 208 are unlinked.
                        if (shot.getCol() < 0 || shot.getCol() > 180 || (shot.getRow() < 0 | shot.getRow() > 208))
                        {
                            if (shot == this.enemyShots)
                            {
                                shot = this.enemyShots = this.enemyShots.below;
                            }
                            else
                            {
                                shot.above.below = shot.below;

                                if (shot.below != null)
                                {
                                    shot.below.above = shot.above;
                                }
                            }
                        }
                    }

                    // A hit needs a squared distance below 25, within 5 px, and a player that is
                    // not entering.
                    if (shot != null && this.player.layer != 0 && (this.player.getCol() - shot.getCol()) * (this.player.getCol() - shot.getCol()) + (this.player.getRow() - shot.getRow()) * (this.player.getRow() - shot.getRow()) < 25)
                    {
                        if (this.player.layer == 1)
                        {
                            this.player.delay -= shot.damage;

                            // A shot costs a life only when it takes health below 0; ending at
                            // exactly 0 leaves the player active.
                            if (this.player.delay < 0)
                            {
                                this.player.active = false;
                                this.player.layer = 0;
                                --this.lives;

                                if (this.lives == 0)
                                {
                                    this.screenTimer = 5;
                                    this.gameState = 8;

                                    if (this.soundEnabled)
                                    {
                                        this.playMusic(5);
                                    }
                                }
                            }

                            // The shot is used up whether or not it costs a life.
                            if (shot == this.enemyShots)
                            {
                                shot = this.enemyShots = this.enemyShots.below;
                            }
                            else
                            {
                                shot.above.below = shot.below;

                                if (shot.below != null)
                                {
                                    shot.below.above = shot.above;
                                }
                            }
                        }
                    }

                    if (shot != null)
                    {
                        shot = shot.below;
                    }
                }
                while (shot != null);
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at drawEBullet ").append(ex.toString()).toString());
        }
    }

    /**
     * Drifts every pickup 1 px per frame with the scenery, moves it in gridMarkers, unlinks those
     * that leave, and draws each with a small side-to-side wobble.
     */
    private void drawPickups()
    {
        try
        {
            if (this.pickupHead != null)
            {
                for (Marker marker = this.pickupHead; marker != null; marker = marker.prevMarker)
                {
                    if (this.gameTick % 1 == 0)
                    {
                        // Direction follows the scrollMode bits as the ground does: 1 down, 2 up,
                        // 4 right, 8 left.
                        if ((this.scrollMode & 1) == 1)
                        {
                            marker.speedY = 25;
                        }

                        if ((this.scrollMode & 2) == 2)
                        {
                            marker.speedY = -25;
                        }

                        if ((this.scrollMode & 4) == 4)
                        {
                            marker.speedX = 25;
                        }

                        if ((this.scrollMode & 8) == 8)
                        {
                            marker.speedX = -25;
                        }
                    }

                    // In modes 1 and 4 the other axis is zeroed, so a pickup does not keep a speed
                    // from the previous scroll direction.
                    if (this.scrollMode == 1)
                    {
                        marker.speedX = 0;
                    }

                    if (this.scrollMode == 4)
                    {
                        marker.speedY = 0;
                    }

                    // vacateGrid before the move and occupyGrid after it keep the pair balanced; a
                    // dropped marker is vacated but not occupied again.
                    marker.vacateGrid();

                    // Pickups are dropped past column 210, before column -34 or past row 216.
                    if (marker.getCol() > 210 || marker.getCol() < -34 || marker.getRow() > 216)
                    {
                        if (marker == this.pickupHead)
                        {
                            this.pickupHead = this.pickupHead.prevMarker;
                        }
                        else
                        {
                            marker.nextMarker.prevMarker = marker.prevMarker;

                            if (marker.prevMarker != null)
                            {
                                marker.prevMarker.nextMarker = marker.nextMarker;
                            }
                        }
                    }
                    else
                    {
                        marker.move();
                        marker.occupyGrid();
                    }

                    // Wobble over 12 ticks: 2 px left on ticks 0, 1, 6, 7, centred on 2, 3, 8, 9
                    // and 2 px right on 4, 5, 10, 11; tick 5, for example, draws it 2 px right.
                    int idx = this.gameTick % 12;
                    graphics.setClip(marker.getCol() - 16, marker.getRow() - 16 + 2, 16, 16);
                    // A fixed frame from source x 48 is drawn first, 2 px lower, then the pickup's
                    // own frame at type * 16.
                    graphics.drawImage(this.itemSprite, marker.getCol() - 16 - 48, marker.getRow() - 16 + 2, 0);
                    graphics.setClip(marker.getCol() - 16, marker.getRow() - 16, 16, 16);
                    graphics.drawImage(this.itemSprite, marker.getCol() - 16 - marker.type * 16, marker.getRow() - 16, 0);

                    switch (idx)
                    {
                        case 0:
                        case 1:
                        case 6:
                        case 7:
                            graphics.setClip(marker.getCol() - 16 - 2, marker.getRow() - 16, 16, 16);
                            graphics.drawImage(this.itemSprite, marker.getCol() - 16 - marker.type * 16 - 2, marker.getRow() - 16, 0);
                            break;

                        case 2:
                        case 3:
                        case 8:
                        case 9:
                            graphics.setClip(marker.getCol() - 16, marker.getRow() - 16, 16, 16);
                            graphics.drawImage(this.itemSprite, marker.getCol() - 16 - marker.type * 16, marker.getRow() - 16, 0);
                            break;

                        case 4:
                        case 5:
                        case 10:
                        case 11:
                            graphics.setClip(marker.getCol() - 16 + 2, marker.getRow() - 16, 16, 16);
                            graphics.drawImage(this.itemSprite, marker.getCol() - 16 - marker.type * 16 + 2, marker.getRow() - 16, 0);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at drawItem").append(ex.toString()).toString());
        }
    }

    /**
     * Updates and draws regular enemies from newest to oldest, then the boss: firing, path
     * movement, special damage, off-screen removal, explosions and pickup drops, then the boss's
     * movement, volleys and death sequence.
     */
    private void updateEnemies()
    {
        try
        {
            if (this.gameTick % 1 == 0 && this.enemyHead != null)
            {
                for (PathMover pathMover = this.enemyHead; pathMover != null; pathMover = pathMover.head)
                {
                    // Fires whenever gameTick is a multiple of its timeout; a timeout of 0 never
                    // fires, and nothing fires during a special.
                    if (pathMover.timeout != 0 && this.gameTick % pathMover.timeout == 0 && !this.specialActive)
                    {
                        this.spawnBurst(pathMover.getCol(), pathMover.getRow(), 200, pathMover.type);
                    }

                    // enemyFrameWidths holds the frame width of each enemy type 1-6 in enemyImages.
                    // abs() is needed because a negative type marks the mirrored member of a pair.
                    int width = this.enemyFrameWidths[Math.abs(pathMover.type) - 1];
                    int height = this.enemyImages[Math.abs(pathMover.type) - 1].getHeight();

                    if (pathMover.phase == -1)
                    {
                        // Types 1 to 3 take three sub-steps per frame, each spending one unit of
                        // count or advancing the path, so an entry wait of 12 lasts 4 frames;
                        // types 4 to 6 step once per frame, so 12 lasts 12 frames.
                        if (Math.abs(pathMover.type) <= 3)
                        {
                            // During a special, roles other than 1 take 100 health per frame from
                            // each enemy and stop it moving; with role 1 the enemies stay frozen
                            // and take no special damage.
                            if (this.specialActive)
                            {
                                if (this.playerRole != 1)
                                {
                                    pathMover.delay -= 100;

                                    if (pathMover.delay <= 0)
                                    {
                                        pathMover.delay = 0;
                                        pathMover.phase = 2;
                                    }

                                    pathMover.vacateCells();
                                }
                            }
                            else
                            {
                                pathMover.vacateCells();

                                for (int sub = 0; sub < 3; ++sub)
                                {
                                    if (pathMover.count == 0)
                                    {
                                        pathMover.advance();
                                        pathMover.move();
                                    }
                                    else
                                    {
                                        --pathMover.count;
                                    }
                                }

                                pathMover.occupyGrid();
                            }
                        }
                        else if (Math.abs(pathMover.type) > 3 && Math.abs(pathMover.type) <= 6)
                        {
                            if (this.specialActive)
                            {
                                if (this.playerRole != 1)
                                {
                                    pathMover.delay -= 100;

                                    if (pathMover.delay <= 0)
                                    {
                                        pathMover.delay = 0;
                                        pathMover.phase = 2;
                                    }

                                    pathMover.vacateCells();
                                }
                            }
                            else if (pathMover.count == 0)
                            {
                                pathMover.vacateCells();
                                pathMover.advance();
                                pathMover.move();
                                pathMover.occupyGrid();
                            }
                            else
                            {
                                --pathMover.count;
                            }
                        }

                        graphics.setClip(pathMover.getCol() - width / 2, pathMover.getRow() - height / 2, width, height);
                        // Frame order over four ticks: 1, 0, 2, 0.
                        int sub = this.gameTick % 4;
                        int frameIdx = 0;

                        switch (sub)
                        {
                            case 0:
                                frameIdx = 1;
                                break;

                            case 1:
                            case 3:
                                frameIdx = 0;
                                break;

                            case 2:
                                frameIdx = 2;
                        }

                        graphics.drawImage(this.enemyImages[Math.abs(pathMover.type) - 1], pathMover.getCol() - width / 2 - frameIdx * width, pathMover.getRow() - height / 2, 20);
                    }

                    // Regular enemies beyond x -20 to 196 or y -20 to 200 are vacated and
                    // unlinked; the boss is excluded because it enters from off screen.
                    if ((pathMover.getCol() < -20 || pathMover.getCol() > 196 || pathMover.getRow() < -20 || pathMover.getRow() > 200) && pathMover != this.bossEnemy)
                    {
                        pathMover.vacateCells();

                        if (pathMover == this.enemyHead)
                        {
                            this.enemyHead = pathMover.head;
                        }
                        else
                        {
                            pathMover.tail.head = pathMover.head;

                            if (pathMover.head != null)
                            {
                                pathMover.head.tail = pathMover.tail;
                            }
                        }
                    }

                    // Explosion: phases 2 and 1 each step the wreck back by its speed and draw it
                    // under a blast frame; on the frame after phase reaches 0 the drop branch
                    // runs.
                    if (pathMover.phase > 0)
                    {
                        --pathMover.phase;
                        pathMover.posX -= pathMover.speedX;
                        pathMover.posY -= pathMover.speedY;
                        graphics.setClip(pathMover.getCol() - width / 2, pathMover.getRow() - height / 2, width, height);
                        graphics.drawImage(this.enemyImages[Math.abs(pathMover.type) - 1], pathMover.getCol() - width / 2 - (this.gameTick % (GameData.frameSizes[Math.abs(pathMover.type) - 1] - 1) + 1) * width, pathMover.getRow() - height / 2, 20);
                        graphics.setClip(pathMover.getCol() - 13, pathMover.getRow() - 12, 27, 24);
                        graphics.drawImage(this.blowupImages[0], pathMover.getCol() - 13 - pathMover.phase % 2 * 27, pathMover.getRow() - 12, 0);
                    }
                    else if (pathMover.phase == 0)
                    {
                        // a destroyed enemy drops pickups
                        switch (Math.abs(pathMover.type))
                        {
                            case 1:
                            case 2:
                            case 3:
                                // Types 1 to 3 drop the material of kind type - 1; types 4 to 6
                                // drop one of each kind, 16 px apart.
                                this.addPickup(pathMover.getCol(), pathMover.getRow(), Math.abs(pathMover.type) - 1);
                                break;

                            case 4:
                            case 5:
                            case 6:
                                this.addPickup(pathMover.getCol() + 16, pathMover.getRow(), 0);
                                this.addPickup(pathMover.getCol(), pathMover.getRow(), 1);
                                this.addPickup(pathMover.getCol() - 16, pathMover.getRow(), 2);
                        }

                        // Unlinked right after dropping, so the drop happens once.
                        if (pathMover == this.enemyHead)
                        {
                            this.enemyHead = this.enemyHead.head;
                        }
                        else
                        {
                            pathMover.tail.head = pathMover.head;

                            if (pathMover.head != null)
                            {
                                pathMover.head.tail = pathMover.tail;
                            }
                        }
                    }
                }
            }

            if (this.bossEnemy == null)
            {
                return;
            }

            // A special drains the boss 100 per frame unless player.type is 1; at 0 or below it
            // starts dying.
            if (this.specialActive)
            {
                if (this.player.type != 1)
                {
                    this.bossEnemy.delay -= 100;
                }

                if (this.bossEnemy.delay <= 0)
                {
                    this.bossEnemy.phase = 2;
                }
            }

            // Width and height pairs per stage: 76 by 90, 91 by 98 and 75 by 84.
            int[] bossSizes = {76, 90, 91, 98, 75, 84};

            if (this.bossEnemy.delay > 0)
            {
                graphics.setClip(this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2, this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, bossSizes[this.stageIndex * 2], bossSizes[this.stageIndex * 2 + 1]);

                switch (this.stageIndex)
                {
                    case 0:
                    case 1:
                        // Stages 0 and 1 alternate two frames per tick; stage 2 plays frames 1, 0,
                        // 2, 0.
                        graphics.drawImage(this.bossImages[this.stageIndex], this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2 - (this.gameTick % 2 == 0 ? 0 : bossSizes[this.stageIndex * 2]), this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, 0);
                        break;

                    case 2:
                        switch (this.gameTick % 4)
                        {
                            case 0:
                                graphics.drawImage(this.bossImages[this.stageIndex], this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2 - bossSizes[this.stageIndex * 2], this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, 0);
                                break;

                            case 1:
                            case 3:
                                graphics.drawImage(this.bossImages[this.stageIndex], this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2, this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, 0);
                                break;

                            case 2:
                                graphics.drawImage(this.bossImages[this.stageIndex], this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2 - bossSizes[this.stageIndex * 2] * 2, this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, 0);
                        }
                }

                // During a type 1 special the boss is drawn but neither moves nor fires.
                if (this.player.type == 1 && this.specialActive)
                {
                    return;
                }

                // Every 50 frames the boss takes the next velocity pair from its stage's OFFSETS_B
                // row, wrapping to 0 after the last; it starts from index 1.
                if (--this.bossAnimTimer <= 0)
                {
                    this.bossEnemy.speedX = GameData.OFFSETS_B[this.stageIndex][this.bossEnemy.tick][0];
                    this.bossEnemy.speedY = GameData.OFFSETS_B[this.stageIndex][this.bossEnemy.tick][1];

                    if (this.bossEnemy.tick < GameData.OFFSETS_B[this.stageIndex].length - 1)
                    {
                        this.bossEnemy.tick += 1;
                    }
                    else
                    {
                        this.bossEnemy.tick = 0;
                    }

                    this.bossAnimTimer = 50;
                }

                // The boss refreshes its grid cells around each move like the regular enemies,
                // which is how shots and contact find it.
                this.bossEnemy.vacateCells();
                this.bossEnemy.move();
                this.bossEnemy.occupyGrid();
                int shotA = 50;
                int shotB = 80;

                // Volleys: every timeout ticks five aimed shots along an arc below the boss, every
                // 50 ticks three pattern-5 volleys (12 shots), every 80 ticks three rings (24
                // shots).
                if (this.gameTick % this.bossEnemy.timeout == 0)
                {
                    this.spawnBurst(this.bossEnemy.getCol() - 20, this.bossEnemy.getRow(), 50, 4);
                    this.spawnBurst(this.bossEnemy.getCol() - 10, this.bossEnemy.getRow() + 10, 50, 4);
                    this.spawnBurst(this.bossEnemy.getCol(), this.bossEnemy.getRow() + 20, 50, 4);
                    this.spawnBurst(this.bossEnemy.getCol() + 10, this.bossEnemy.getRow() + 10, 50, 4);
                    this.spawnBurst(this.bossEnemy.getCol() + 20, this.bossEnemy.getRow(), 50, 4);
                }

                if (this.gameTick % shotA == 0)
                {
                    this.spawnBurst(this.bossEnemy.getCol() - 30, this.bossEnemy.getRow(), 50, 5);
                    this.spawnBurst(this.bossEnemy.getCol(), this.bossEnemy.getRow(), 50, 5);
                    this.spawnBurst(this.bossEnemy.getCol() + 30, this.bossEnemy.getRow(), 50, 5);
                }

                if (this.gameTick % shotB == 0)
                {
                    this.spawnBurst(this.bossEnemy.getCol() - 20, this.bossEnemy.getRow() + 10, 50, 6);
                    this.spawnBurst(this.bossEnemy.getCol(), this.bossEnemy.getRow() + 20, 50, 6);
                    this.spawnBurst(this.bossEnemy.getCol() + 20, this.bossEnemy.getRow() + 10, 50, 6);
                }
            }
            else
            {
                // Death sequence: phase 2 becomes 22 once and drops by 1 per frame. While above 3
                // the boss is drawn with explosions that pile up by fall-through; at 3 it is
                // cleared and the stage-clear screen opens, after 18 drawn frames.
                if (this.bossEnemy.phase == 2)
                {
                    this.bossEnemy.phase = 22;
                }

                System.out.println(new StringBuffer().append("rrrrrrrrrrrrrrrrrrrr   ").append(this.bossEnemy.phase).toString());
                this.bossEnemy.phase--;

                if (this.bossEnemy.phase > 3)
                {
                    graphics.setClip(this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2, this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, bossSizes[this.stageIndex * 2], bossSizes[this.stageIndex * 2 + 1]);
                    graphics.drawImage(this.bossImages[this.stageIndex], this.bossEnemy.getCol() - bossSizes[this.stageIndex * 2] / 2, this.bossEnemy.getRow() - bossSizes[this.stageIndex * 2 + 1] / 2, 0);

                    // explosion layers accumulate through fall-through as the countdown runs
                    switch (this.bossEnemy.phase)
                    {
                        // Phases 4 and 5 add only the final blast drawn after the switch.
                        case 4:
                        case 5:
                            break;

                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            graphics.setClip(this.bossEnemy.getCol() - 20, this.bossEnemy.getRow() - 10, 27, 24);
                            graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() - 20 - this.bossEnemy.phase % 2 * 27, this.bossEnemy.getRow() - 10, 0);
                        // The large blast uses 56 by 74 frames, three in a cycle.
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            graphics.setClip(this.bossEnemy.getCol() - 28, this.bossEnemy.getRow() - 37, 56, 74);
                            graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() - 28 - (this.bossEnemy.phase - 1) % 3 * 56, this.bossEnemy.getRow() - 37, 0);
                        case 10:
                        case 12:
                        case 13:
                            graphics.setClip(this.bossEnemy.getCol() + 40, this.bossEnemy.getRow() + 30, 27, 24);
                            graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() + 40 - this.bossEnemy.phase % 2 * 27, this.bossEnemy.getRow() + 30, 0);
                        case 8:
                        case 9:
                        case 11:
                            graphics.setClip(this.bossEnemy.getCol() + 40, this.bossEnemy.getRow() - 30, 27, 24);
                            graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() + 40 - this.bossEnemy.phase % 2 * 27, this.bossEnemy.getRow() - 30, 0);
                        case 6:
                        case 7:
                            graphics.setClip(this.bossEnemy.getCol() - 20, this.bossEnemy.getRow() + 30, 27, 24);
                            graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() - 20 - this.bossEnemy.phase % 2 * 27, this.bossEnemy.getRow() + 30, 0);
                            break;

                        default:
                            return;
                    }

                    graphics.setClip(this.bossEnemy.getCol() + 40, this.bossEnemy.getRow() + 30, 27, 24);
                    graphics.drawImage(this.blowupImages[1], this.bossEnemy.getCol() + 40 - this.bossEnemy.phase % 2 * 27, this.bossEnemy.getRow() + 30, 0);
                }
                else
                {
                    // Stage clear; screenTimer 5 holds keys off briefly.
                    this.bossEnemy = null;
                    this.gameState = 9;

                    if (this.soundEnabled)
                    {
                        this.playMusic(6);
                    }

                    this.screenTimer = 5;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error in the drawEnemy").append(ex.toString()).toString());
        }
    }

    /**
     * Scrolls the ground and scenery: sets each piece's drift from scrollMode, draws the tiled
     * ground, moves the shop, fountain and hills through gridSprites, lets hills push the player,
     * and moves and draws trees.
     */
    private void drawGround()
    {
        try
        {
            if (this.gameTick % 1 == 0)
            {
                // Ground tiles are 44 px, so each offset wraps after 44 steps: vertically from -56
                // to -13, horizontally from -44 to -1 or from 0 to -43 depending on direction.
                if ((this.scrollMode & 1) == 1)
                {
                    ++this.groundOffsetY;

                    if (this.groundOffsetY >= -12)
                    {
                        this.groundOffsetY = -56;
                    }

                    // Pieces drift 25 units, 1 px, per move in the scroll direction.
                    if (this.hillOne != null)
                    {
                        this.hillOne.speedY = 25;
                    }

                    if (this.hillTwo != null)
                    {
                        this.hillTwo.speedY = 25;
                    }

                    if (this.hillThree != null)
                    {
                        this.hillThree.speedY = 25;
                    }

                    if (this.shopPiece != null)
                    {
                        this.shopPiece.speedY = 25;
                    }

                    if (this.fountain != null)
                    {
                        this.fountain.speedY = 25;
                    }
                }

                if ((this.scrollMode & 2) == 2)
                {
                    --this.groundOffsetY;

                    if (this.groundOffsetY <= -56)
                    {
                        this.groundOffsetY = -12;
                    }

                    if (this.hillOne != null)
                    {
                        this.hillOne.speedY = -25;
                    }

                    if (this.hillTwo != null)
                    {
                        this.hillTwo.speedY = -25;
                    }

                    if (this.hillThree != null)
                    {
                        this.hillThree.speedY = -25;
                    }

                    if (this.shopPiece != null)
                    {
                        this.shopPiece.speedY = -25;
                    }

                    if (this.fountain != null)
                    {
                        this.fountain.speedY = -25;
                    }
                }

                if ((this.scrollMode & 4) == 4)
                {
                    ++this.groundOffsetX;

                    if (this.groundOffsetX >= 0)
                    {
                        this.groundOffsetX = -44;
                    }

                    if (this.hillOne != null)
                    {
                        this.hillOne.speedX = 25;
                    }

                    if (this.hillTwo != null)
                    {
                        this.hillTwo.speedX = 25;
                    }

                    if (this.hillThree != null)
                    {
                        this.hillThree.speedX = 25;
                    }

                    if (this.shopPiece != null)
                    {
                        this.shopPiece.speedX = 25;
                    }

                    if (this.fountain != null)
                    {
                        this.fountain.speedX = 25;
                    }
                }

                if ((this.scrollMode & 8) == 8)
                {
                    --this.groundOffsetX;

                    if (this.groundOffsetX <= -44)
                    {
                        this.groundOffsetX = 0;
                    }

                    if (this.hillOne != null)
                    {
                        this.hillOne.speedX = -25;
                    }

                    if (this.hillTwo != null)
                    {
                        this.hillTwo.speedX = -25;
                    }

                    if (this.hillThree != null)
                    {
                        this.hillThree.speedX = -25;
                    }

                    if (this.shopPiece != null)
                    {
                        this.shopPiece.speedX = -25;
                    }

                    if (this.fountain != null)
                    {
                        this.fountain.speedX = -25;
                    }
                }
            }

            // In vertical scrolling pieces lose any sideways drift, otherwise they lose vertical
            // drift, so no piece keeps the previous direction's speed.
            if (this.player != null && this.scrollMode == 1)
            {
                if (this.hillOne != null)
                {
                    this.hillOne.speedX = 0;
                }

                if (this.hillTwo != null)
                {
                    this.hillTwo.speedX = 0;
                }

                if (this.hillThree != null)
                {
                    this.hillThree.speedX = 0;
                }

                if (this.shopPiece != null)
                {
                    this.shopPiece.speedX = 0;
                }

                if (this.fountain != null)
                {
                    this.fountain.speedX = 0;
                }
            }
            else
            {
                if (this.hillOne != null)
                {
                    this.hillOne.speedY = 0;
                }

                if (this.hillTwo != null)
                {
                    this.hillTwo.speedY = 0;
                }

                if (this.hillThree != null)
                {
                    this.hillThree.speedY = 0;
                }

                if (this.shopPiece != null)
                {
                    this.shopPiece.speedY = 0;
                }

                if (this.fountain != null)
                {
                    this.fountain.speedY = 0;
                }
            }

            // Five rows by six columns of 44 px cover the screen plus the wrap margin; stageIndex
            // selects the stage's 44-px tile column in groundTile.
            for (int rowIdx = 0; rowIdx < 5; ++rowIdx)
            {
                for (int colIdx = 0; colIdx < 6; ++colIdx)
                {
                    graphics.setClip(colIdx * 44 + this.groundOffsetX, rowIdx * 44 + this.groundOffsetY + 44, 44, 44);
                    graphics.drawImage(this.groundTile, colIdx * 44 + this.groundOffsetX - this.stageIndex * 44, rowIdx * 44 + this.groundOffsetY + 44, 0);
                }
            }

            // The shop and the fountain are discarded past row 258, past column 256 or before
            // column -80. Their cells are vacated first, so gridSprites keeps no stale reference.
            if (this.shopPiece != null && (this.shopPiece.getRow() > 258 || this.shopPiece.getCol() > 256 || this.shopPiece.getCol() < -80))
            {
                // Vacated before it is dropped, so gridSprites holds no cell of a removed shop.
                this.shopPiece.vacateCells();
                this.shopPiece = null;
            }

            if (this.shopPiece != null)
            {
                // Vacate, move, occupy: the piece's cells follow it, so the player's lookups see
                // its current position.
                this.shopPiece.vacateCells();
                this.shopPiece.move();
                this.shopPiece.occupyCells();
                graphics.setClip(this.shopPiece.getCol() - this.shopImage.getWidth() / 2, this.shopPiece.getRow() - this.shopImage.getHeight() / 2, this.shopImage.getWidth(), this.shopImage.getHeight());
                graphics.drawImage(this.shopImage, this.shopPiece.getCol() - this.shopImage.getWidth() / 2, this.shopPiece.getRow() - this.shopImage.getHeight() / 2, 0);
            }

            if (this.fountain != null && (this.fountain.getRow() > 258 || this.fountain.getCol() > 256 || this.fountain.getCol() < -80))
            {
                this.fountain.vacateCells();
                this.fountain = null;
            }

            if (this.fountain != null)
            {
                this.fountain.vacateCells();
                this.fountain.move();
                this.fountain.occupyCells();
                graphics.setClip(this.fountain.getCol() - this.springImage.getWidth() / 4, this.fountain.getRow() - this.springImage.getHeight() / 2, this.springImage.getWidth() / 2, this.springImage.getHeight());
                // Two frames alternate every tick by shifting the image 37 or 113 px.
                graphics.drawImage(this.springImage, this.fountain.getCol() - (this.gameTick % 2 == 0 ? 37 : 113), this.fountain.getRow() - this.springImage.getHeight() / 2, 0);
            }

            // Hills have wider limits: they are dropped past column 276, row 308 or before column
            // -80.
            if (this.hillOne != null && (this.hillOne.getCol() > 276 || this.hillOne.getRow() > 308 || this.hillOne.getCol() < -80))
            {
                this.hillOne.vacateCells();
                this.hillOne = null;
            }

            if (this.hillOne != null)
            {
                this.hillOne.vacateCells();
                this.hillOne.move();
                this.hillOne.occupyCells();

                if (this.player != null)
                {
                    if (this.player.layer == 1)
                    {
                        try
                        {
                            int col = this.player.getCol();
                            int row = this.player.getRow();

                            // If the player stands in a cell of this hill, it pushes the player at
                            // four times its drift, 4 px per move. If that would carry the player
                            // past column 175 or row 207, a life is lost and the player is moved
                            // 40 px left when near the right edge, otherwise 40 px right.
                            if (GameData.gridSprites[(row - 32) / 8][col / 8] != null && GameData.gridSprites[(row - 32) / 8][col / 8].equals(this.hillOne))
                            {
                                this.player.speedX = this.hillOne.speedX * 4;
                                this.player.speedY = this.hillOne.speedY * 4;

                                if (this.player.getCol() + this.player.speedX / 25 <= 175 && this.player.getRow() + this.player.speedY / 25 <= 207)
                                {
                                    this.player.move();
                                }
                                else
                                {
                                    this.player.delay = 0;
                                    this.player.layer = 0;
                                    --this.lives;

                                    if (this.lives == 0)
                                    {
                                        this.screenTimer = 5;
                                        this.gameState = 8;

                                        if (this.soundEnabled)
                                        {
                                            this.playMusic(5);
                                        }
                                    }

                                    if (this.player.getCol() + 40 > 175)
                                    {
                                        this.player.setPos(this.player.getCol() - 40, this.player.getRow());
                                    }
                                    else
                                    {
                                        this.player.setPos(this.player.getCol() + 40, this.player.getRow());
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failed lookup, such as a player outside the grid, sends the player
                            // back to the entry slide without taking a life.
                            this.player.delay = 0;
                            this.player.layer = 0;
                            System.out.println(new StringBuffer().append("eeeeeeeeeeeeeeeeeeee==========1").append(ex.toString()).toString());
                        }
                    }
                }

                graphics.setClip(this.hillOne.getCol() - this.hillImages[this.hillOne.kind].getWidth() / 2, this.hillOne.getRow() - this.hillImages[this.hillOne.kind].getHeight() / 2, this.hillImages[this.hillOne.kind].getWidth(), this.hillImages[this.hillOne.kind].getHeight());
                graphics.drawImage(this.hillImages[this.hillOne.kind], this.hillOne.getCol() - this.hillImages[this.hillOne.kind].getWidth() / 2, this.hillOne.getRow() - this.hillImages[this.hillOne.kind].getHeight() / 2, 0);
            }

            if (this.hillTwo != null && (this.hillTwo.getCol() > 276 || this.hillTwo.getRow() > 308 || this.hillTwo.getCol() < -80))
            {
                this.hillTwo.vacateCells();
                this.hillTwo = null;
            }

            if (this.hillTwo != null)
            {
                this.hillTwo.vacateCells();
                this.hillTwo.move();
                this.hillTwo.occupyCells();

                if (this.player != null)
                {
                    if (this.player.layer == 1)
                    {
                        try
                        {
                            int col = this.player.getCol();
                            int row = this.player.getRow();

                            if (GameData.gridSprites[(row - 32) / 8][col / 8] != null && GameData.gridSprites[(row - 32) / 8][col / 8].equals(this.hillTwo))
                            {
                                this.player.speedX = this.hillTwo.speedX * 4;
                                this.player.speedY = this.hillTwo.speedY * 4;

                                if (this.player.getCol() + this.player.speedX / 25 <= 175 && this.player.getRow() + this.player.speedY / 25 <= 207)
                                {
                                    this.player.move();
                                }
                                else
                                {
                                    this.player.delay = 0;
                                    this.player.layer = 0;
                                    --this.lives;

                                    if (this.lives == 0)
                                    {
                                        this.screenTimer = 5;
                                        this.gameState = 8;

                                        if (this.soundEnabled)
                                        {
                                            this.playMusic(5);
                                        }
                                    }

                                    if (this.player.getCol() + 40 > 175)
                                    {
                                        this.player.setPos(this.player.getCol() - 40, this.player.getRow());
                                    }
                                    else
                                    {
                                        this.player.setPos(this.player.getCol() + 40, this.player.getRow());
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ;
                        }
                    }
                }

                graphics.setClip(this.hillTwo.getCol() - this.hillImages[this.hillTwo.kind].getWidth() / 2, this.hillTwo.getRow() - this.hillImages[this.hillTwo.kind].getHeight() / 2, this.hillImages[this.hillTwo.kind].getWidth(), this.hillImages[this.hillTwo.kind].getHeight());
                graphics.drawImage(this.hillImages[this.hillTwo.kind], this.hillTwo.getCol() - this.hillImages[this.hillTwo.kind].getWidth() / 2, this.hillTwo.getRow() - this.hillImages[this.hillTwo.kind].getHeight() / 2, 0);
            }

            if (this.hillThree != null && (this.hillThree.getCol() > 276 || this.hillThree.getRow() > 308 || this.hillThree.getCol() < -80))
            {
                this.hillThree.vacateCells();
                this.hillThree = null;
            }

            if (this.hillThree != null)
            {
                this.hillThree.vacateCells();
                this.hillThree.move();
                this.hillThree.occupyCells();

                if (this.player != null)
                {
                    if (this.player.layer == 1)
                    {
                        try
                        {
                            int col = this.player.getCol();
                            int row = this.player.getRow();

                            if (GameData.gridSprites[(row - 32) / 8][col / 8] != null && GameData.gridSprites[(row - 32) / 8][col / 8].equals(this.hillThree))
                            {
                                this.player.speedX = this.hillThree.speedX * 4;
                                this.player.speedY = this.hillThree.speedY * 4;

                                if (this.player.getCol() + this.player.speedX / 25 <= 175 && this.player.getRow() + this.player.speedY / 25 <= 207)
                                {
                                    this.player.move();
                                }
                                else
                                {
                                    this.player.delay = 0;
                                    this.player.layer = 0;
                                    --this.lives;

                                    if (this.lives == 0)
                                    {
                                        this.screenTimer = 5;
                                        this.gameState = 8;

                                        if (this.soundEnabled)
                                        {
                                            this.playMusic(5);
                                        }
                                    }

                                    if (this.player.getCol() + 40 > 175)
                                    {
                                        this.player.setPos(this.player.getCol() - 40, this.player.getRow());
                                    }
                                    else
                                    {
                                        this.player.setPos(this.player.getCol() + 40, this.player.getRow());
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            System.out.println(new StringBuffer().append("eeeeeeeeeeeeeeeeeeee==========3").append(ex.toString()).toString());
                            this.player.delay = 0;
                            this.player.layer = 0;
                        }
                    }
                }

                graphics.setClip(this.hillThree.getCol() - this.hillImages[this.hillThree.kind].getWidth() / 2, this.hillThree.getRow() - this.hillImages[this.hillThree.kind].getHeight() / 2, this.hillImages[this.hillThree.kind].getWidth(), this.hillImages[this.hillThree.kind].getHeight());
                graphics.drawImage(this.hillImages[this.hillThree.kind], this.hillThree.getCol() - this.hillImages[this.hillThree.kind].getWidth() / 2, this.hillThree.getRow() - this.hillImages[this.hillThree.kind].getHeight() / 2, 0);
            }

            try
            {
                if (this.treeHead != null)
                {
                    // Trees drift with the ground like the other pieces and are dropped past
                    // column -20 or 206, or row 238. The list runs from treeHead through prev to
                    // older entries.
                    for (Enemy tree = this.treeHead; tree != null; tree = tree.prev)
                    {
                        // Trees drift 1 px per move in the scroll direction; no grid call is made
                        // for them.
                        if (this.scrollMode == 1)
                        {
                            tree.speedX = 0;
                            tree.speedY = 25;
                        }

                        if (this.scrollMode == 4)
                        {
                            tree.speedX = 25;
                            tree.speedY = 0;
                        }

                        if (this.scrollMode == 8)
                        {
                            tree.speedX = -25;
                            tree.speedY = 0;
                        }

                        tree.move();

                        if (tree.getCol() < -20 || tree.getCol() > 206 || tree.getRow() > 238)
                        {
                            // Unlinking keeps newest-to-oldest order; a tree that is not the head
                            // always has next set from when it was linked.
                            if (tree == this.treeHead)
                            {
                                this.treeHead = this.treeHead.prev;
                            }
                            else
                            {
                                tree.next.prev = tree.prev;

                                if (tree.prev != null)
                                {
                                    tree.prev.next = tree.next;
                                }
                            }
                        }

                        // treeFrames holds four values per tree kind: source x and y inside
                        // treeImage, then width and height. The clip is centred on the tree, and
                        // the image is shifted so that region shows.
                        graphics.setClip(tree.getCol() - GameData.treeFrames[tree.kind * 4 + 2] / 2, tree.getRow() - GameData.treeFrames[tree.kind * 4 + 3] / 2, GameData.treeFrames[tree.kind * 4 + 2], GameData.treeFrames[tree.kind * 4 + 3]);
                        // The image is shifted by the region's source x and y so that region lands
                        // in the centred clip.
                        graphics.drawImage(this.treeImage, tree.getCol() - GameData.treeFrames[tree.kind * 4 + 2] / 2 - GameData.treeFrames[tree.kind * 4], tree.getRow() - GameData.treeFrames[tree.kind * 4 + 3] / 2 - GameData.treeFrames[tree.kind * 4 + 1], 0);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Error at drawGround").append(ex.toString()).toString());
        }
    }

    /**
     * Title sequence timed by titleTimer at about 120 ms a frame: one splash image, a second at
     * frame 19, a third at 39, then intro text scrolling from 40 with a prompt once it has
     * scrolled 170 px. Keys work from frame 61, before the prompt appears.
     */
    private void drawTitle()
    {
        graphics.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, 3);

        try
        {
            // Images are swapped in place, so logoImage ends as the last image, which the menu and
            // text screens then draw.
            if (this.titleTimer == 19)
            {
                this.logoImage = Image.createImage("/res/mbox.png");
            }

            if (this.titleTimer == 39)
            {
                this.logoImage = Image.createImage("/res/logo.png");
            }

            if (this.titleTimer >= 40)
            {
                this.drawWrappedText("\u827e\u6cfd\u62c9\u65af\u7684\u6218\u706b\u8fd8\u5728\u7ee7\u7eed\uff0c\u4f46\u662f\u8054\u76df\u548c\u90e8\u843d\u4e0d\u5f97\u4e0d\u9762\u5bf9\u4ed6\u4eec\u5171\u540c\u7684\u654c\u4eba--\u71c3\u70e7\u519b\u56e2\u3002\u6b7b\u4ea1\u7684\u7075\u9b42\u5df2\u7ecf\u5f00\u59cb\u884c\u52a8\uff0c\u8ddf\u4e0a\u961f\u4f0d\u5427\u8fdc\u5f81\u7684\u7075\u9b42\uff01", 40, 120, 96, 60, Font.getFont(0, 0, 8), 14737632, true, 40);
            }

            if (this.titleTimer > 40 && this.textScroll <= -170)
            {
                graphics.setColor(16777215);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f", 88 - Font.getFont(0, 0, 8).stringWidth("\u6309\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f") / 2, 140, 0);
            }

            if (this.titleTimer > 60)
            {
                this.introDone = true;
            }
        }
        catch (Exception ex)
        {
            ;
        }
    }

    /**
     * Draws lines from y 150 at x 30, one current font height apart; an empty array draws nothing.
     */
    private void drawTextList(String[] lines)
    {
        for (int idx = 0; idx < lines.length; ++idx)
        {
            graphics.drawString(lines[idx], 30, 150 + idx * graphics.getFont().getHeight(), 0);
        }
    }

    /**
     * Direction bits come from key codes, not game actions: the digit keys 2, 8, 4 and 6 and the
     * FullCanvas arrow codes -1 up, -2 down, -3 left, -4 right. -6 and -7 are the left and right
     * soft keys.
     */
    protected void keyPressed(int keyCode)
    {
        int gameAction = this.getGameAction(keyCode);

        // Only one direction bit is set per press, tested in the order up, down, left, right; the
        // diagonal digit keys set none.
        if (keyCode != KEY_NUM2 && keyCode != -1)
        {
            if (keyCode != KEY_NUM8 && keyCode != -2)
            {
                if (keyCode != KEY_NUM4 && keyCode != -3)
                {
                    if (keyCode == KEY_NUM6 || keyCode == -4)
                    {
                        inputMask |= 2;
                    }
                }
                else
                {
                    inputMask |= 1;
                }
            }
            else
            {
                inputMask |= 8;
            }
        }
        else
        {
            inputMask |= 4;
        }

        switch (this.gameState)
        {
            // After introDone any key opens the main menu with screenTimer 5, so its animation
            // starts half open, and starts the menu music.
            case -1:
                if (this.introDone)
                {
                    this.screenTimer = 5;
                    this.textTimer = 20;
                    this.textScroll = 0;
                    this.gameState = 0;
                    this.playMusic(1);
                }

                return;

            case 0:
                // Keys wait until the menu has finished opening.
                if (this.screenTimer != 0)
                {
                    return;
                }

                // Five items before a game has started, six after.
                if (gameAction == DOWN && this.menuIndex < (this.gameTick == 0 ? 4 : 5))
                {
                    ++this.menuIndex;
                }

                if (gameAction == UP && this.menuIndex > 0)
                {
                    --this.menuIndex;
                }

                if (keyCode == -6 || gameAction == FIRE)
                {
                    // Before play (gameTick 0) the items are: 0 character select, 1 screen 3, 2
                    // screen 4, 3 sound toggle, 4 exit. During a game: 0 resume, 1 new game, 2
                    // screen 3, 3 screen 4, 4 sound toggle, 5 exit.
                    switch (this.menuIndex)
                    {
                        case 0:
                            if (this.gameTick == 0)
                            {
                                this.gameState = 5;
                            }
                            else if (this.lives > 0)
                            {
                                this.gameState = 6;
                            }
                            else
                            {
                                this.lives = 0;
                                this.gameState = 8;
                            }

                            return;

                        case 1:
                            if (this.gameTick == 0)
                            {
                                this.gameState = 3;
                            }
                            else
                            {
                                this.resetGame();
                            }

                            return;

                        case 2:
                            if (this.gameTick == 0)
                            {
                                this.gameState = 4;
                            }
                            else
                            {
                                this.gameState = 3;
                            }

                            return;

                        case 3:
                            if (this.gameTick == 0)
                            {
                                this.soundEnabled = !this.soundEnabled;

                                // Music starts when sound was just turned on and is not already
                                // playing; otherwise it stops.
                                if (this.soundEnabled && this.currentMusic.getState() != Player.STARTED)
                                {
                                    this.playMusic(1);
                                }
                                else
                                {
                                    this.playMusic(0);
                                }
                            }
                            else
                            {
                                this.gameState = 4;
                            }

                            return;

                        case 4:
                            if (this.gameTick == 0)
                            {
                                // Exiting drops the thread reference and stops music, then asks
                                // the MIDlet to destroy itself.
                                this.gameThread = null;

                                if (this.soundEnabled)
                                {
                                    this.playMusic(0);
                                }

                                try
                                {
                                    this.midlet.destroyApp(true);
                                    this.midlet.notifyDestroyed();
                                }
                                catch (MIDletStateChangeException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                this.soundEnabled = !this.soundEnabled;

                                // In a game the toggle resumes the current stage's track, 2 +
                                // stageIndex.
                                if (this.soundEnabled && this.currentMusic.getState() != Player.STARTED)
                                {
                                    this.playMusic(2 + this.stageIndex);
                                }
                                else
                                {
                                    this.playMusic(0);
                                }
                            }

                            return;

                        case 5:
                            this.gameThread = null;
                            this.playMusic(0);

                            try
                            {
                                this.midlet.destroyApp(true);
                                this.midlet.notifyDestroyed();
                                return;
                            }
                            catch (MIDletStateChangeException ex)
                            {
                                ex.printStackTrace();
                            }

                        default:
                            return;
                    }
                }

                // The right soft key also resumes a game in progress.
                if (keyCode == -7 && this.gameTick > 0)
                {
                    if (this.lives > 0)
                    {
                        this.gameState = 6;
                    }
                    else
                    {
                        this.lives = 0;
                        this.gameState = 8;
                    }

                    return;
                }

                return;

            case 3:
                if ((gameAction == FIRE || keyCode == -6 || keyCode == -7) && this.screenTimer == 0)
                {
                    // Leaving resets the scroll and replays the menu's 10-frame opening.
                    this.gameState = 0;
                    this.screenTimer = 10;
                    this.textScroll = 0;
                }

                // Up and down scroll the text by 20 px, kept between 0 and -380.
                if (gameAction == UP)
                {
                    this.textScroll += 20;

                    if (this.textScroll > 0)
                    {
                        this.textScroll = 0;
                    }
                }

                if (gameAction == DOWN)
                {
                    this.textScroll -= 20;

                    if (this.textScroll < -380)
                    {
                        this.textScroll = -380;
                    }
                }

                return;

            case 4:
                if ((gameAction == FIRE || keyCode == -6 || keyCode == -7) && this.screenTimer == 0)
                {
                    this.gameState = 0;
                    this.screenTimer = 10;
                }

                return;

            case 5:
                if (this.screenTimer == 0)
                {
                    // Left and right cycle the three roles with wrap-around and replay the dialog
                    // opening; any other key ends the text delay so the story scrolls at once.
                    if (gameAction == LEFT)
                    {
                        --this.playerRole;
                        this.screenTimer = 5;
                        this.textTimer = 20;
                        this.textScroll = 0;
                    }
                    else if (gameAction == RIGHT)
                    {
                        ++this.playerRole;
                        this.screenTimer = 5;
                        this.textTimer = 20;
                        this.textScroll = 0;
                    }
                    else
                    {
                        this.textTimer = 0;
                    }

                    if (this.playerRole > 2)
                    {
                        this.playerRole = 0;
                    }
                    else if (this.playerRole < 0)
                    {
                        this.playerRole = 2;
                    }
                }

                if (gameAction == FIRE || keyCode == -6)
                {
                    // Clearing player makes updatePlayer create a new one for the chosen role;
                    // characterImage is that role's walking sheet.
                    this.player = null;
                    this.characterImage = null;

                    try
                    {
                        this.characterImage = Image.createImage(new StringBuffer().append("/res/imgplayer").append(this.playerRole).append(".png").toString());
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }

                    this.gameState = 6;

                    if (this.soundEnabled)
                    {
                        this.playMusic(2);
                    }
                }

                return;

            case 6:
                // The left soft key pauses to the main menu; gameTick keeps its value, so the menu
                // shows the in-game items.
                if (keyCode == -6)
                {
                    this.screenTimer = 10;
                    this.gameState = 0;
                    return;
                }

                // FIRE starts a special when none is running, one is stored and the player is
                // active: 30 frames for role 1, 14 for the others.
                if (gameAction == FIRE && this.specialTimer == 0 && this.shotsRemaining > 0 && this.player != null)
                {
                    if (this.player.layer != 0)
                    {
                        this.specialActive = true;
                        --this.shotsRemaining;

                        if (this.playerRole == 1)
                        {
                            this.specialTimer = 30;
                        }
                        else
                        {
                            this.specialTimer = 14;
                        }
                    }
                }

                return;

            case 7:
                if (this.shopConfirmOpen)
                {
                    // With the panel open and the purchase possible, FIRE or left soft closes it
                    // and buys only if the left button is highlighted; right soft cancels and
                    // resets the highlight; left and right switch it.
                    if (this.canAfford(this.menuIndex))
                    {
                        if (gameAction == FIRE || keyCode == -6)
                        {
                            if (this.buyOnLeft)
                            {
                                switch (this.menuIndex)
                                {
                                    case 0:
                                        // Costs are read before the level rises, so the current
                                        // level's row is charged.
                                        this.materialOne -= this.fireUpgradeCost[this.fireLevel][0];
                                        this.materialTwo -= this.fireUpgradeCost[this.fireLevel][1];
                                        this.materialThree -= this.fireUpgradeCost[this.fireLevel][2];
                                        ++this.fireLevel;
                                        break;

                                    case 1:
                                        this.materialOne -= this.assistUpgradeCost[this.assistLevel][0];
                                        this.materialTwo -= this.assistUpgradeCost[this.assistLevel][1];
                                        this.materialThree -= this.assistUpgradeCost[this.assistLevel][2];
                                        ++this.assistLevel;
                                        break;

                                    case 2:
                                        this.materialOne -= this.insuranceCost[this.insuranceLevel - 2][0];
                                        this.materialTwo -= this.insuranceCost[this.insuranceLevel - 2][1];
                                        this.materialThree -= this.insuranceCost[this.insuranceLevel - 2][2];
                                        ++this.insuranceLevel;
                                        break;

                                    case 3:
                                        this.materialOne -= this.healCost[0];
                                        this.materialTwo -= this.healCost[1];
                                        this.materialThree -= this.healCost[2];
                                        this.player.delay = 2000;
                                }
                            }

                            this.shopConfirmOpen = false;
                        }

                        if (keyCode == -7)
                        {
                            this.buyOnLeft = false;
                            this.shopConfirmOpen = false;
                        }

                        if (gameAction == LEFT || gameAction == RIGHT)
                        {
                            this.buyOnLeft = !this.buyOnLeft;
                        }

                        return;
                    }

                    // When the purchase is not possible the panel only shows a message, and FIRE
                    // or either soft key closes it.
                    if (gameAction == FIRE || keyCode == -7 || keyCode == -6)
                    {
                        this.shopConfirmOpen = false;
                    }

                    return;
                }

                if (gameAction == FIRE || keyCode == -6)
                {
                    // Exit row: back to play with the player placed beside the shop, 60 px right
                    // of it in vertical scrolling and 50 px below it otherwise, with the column
                    // kept at 0 or more when scrolling left, so the player no longer stands on the
                    // shop.
                    if (this.menuIndex == 4)
                    {
                        this.gameState = 6;
                        this.menuIndex = 0;

                        if (this.scrollMode == 1)
                        {
                            this.player.setPos(this.shopPiece.getCol() + 60, this.shopPiece.getRow());
                        }
                        else if (this.scrollMode == 4)
                        {
                            this.player.setPos(this.shopPiece.getCol(), this.shopPiece.getRow() + 50);
                        }
                        else if (this.scrollMode == 8)
                        {
                            this.player.setPos(this.shopPiece.getCol() < 0 ? 0 : this.shopPiece.getCol(), this.shopPiece.getRow() + 50);
                        }

                        return;
                    }

                    // Other rows open the confirm panel with the left button highlighted.
                    this.shopConfirmOpen = true;
                    this.buyOnLeft = true;
                }

                // Right soft leaves the shop the same way, without the column limit.
                if (keyCode == -7)
                {
                    this.gameState = 6;
                    this.menuIndex = 0;

                    if (this.scrollMode == 1)
                    {
                        this.player.setPos(this.shopPiece.getCol() + 60, this.shopPiece.getRow());
                    }
                    else
                    {
                        this.player.setPos(this.shopPiece.getCol(), this.shopPiece.getRow() + 50);
                    }

                    return;
                }

                // Up and down wrap around the five shop rows.
                if (gameAction == UP)
                {
                    --this.menuIndex;

                    if (this.menuIndex < 0)
                    {
                        this.menuIndex = 4;
                    }
                }
                else if (gameAction == DOWN)
                {
                    ++this.menuIndex;

                    if (this.menuIndex > 4)
                    {
                        this.menuIndex = 0;
                    }
                }

                return;

            case 8:
                // Failure: after the delay any key starts a new game at the character select.
                if (this.screenTimer == 0)
                {
                    this.resetGame();
                }

                return;

            case 9:
                // Stage clear: after the delay any key moves to the next stage or, after the last
                // one, back to the menu.
                if (this.screenTimer == 0)
                {
                    this.advanceLevel();
                }

            default:
                return;
        }
    }

    /**
     * Clears everything tied to the finished stage (timeline indices, scenery, enemies, shots,
     * pickups and the grids) and refills health and specials; materials and upgrades carry over.
     * After stage 2 it also resets progress to new-game values and returns to the menu.
     */
    private void advanceLevel()
    {
        // The existing player object is reused; layer 0 at row 240 makes it slide in again.
        this.player.delay = 2000;
        this.player.setPos(88, 240);
        this.player.layer = 0;
        this.shotsRemaining = this.insuranceLevel;
        this.powerCharge = 100;
        this.gameTick = 0;
        this.enemyGroupIndex = 0;
        this.treeIndex = 0;
        this.spawnIndexA = 0;
        this.spawnIndexB = 0;
        this.spawnIndexC = 0;
        this.groundOffsetX = 0;
        this.groundOffsetY = -44;
        this.specialActive = false;
        this.specialTimer = 0;
        this.hillThree = null;
        this.hillTwo = null;
        this.hillOne = null;
        this.fountain = null;
        this.shopPiece = null;
        this.bossEnemy = null;
        this.playerShotHead = null;
        this.assistShotHead = null;
        this.enemyHead = null;
        this.enemyShots = null;
        this.pickupHead = null;
        this.treeHead = null;
        // Fresh grids, so no entries from the previous stage can block or be hit.
        GameData.gridSprites = new Sprite[22][22];
        GameData.gridBullets = new Sprite[44][44];
        GameData.gridMarkers = new Sprite[11][11];

        if (this.stageIndex < 2)
        {
            ++this.stageIndex;
            // Play continues directly in the next stage.
            this.gameState = 6;

            if (this.soundEnabled)
            {
                this.playMusic(2 + this.stageIndex);
            }
        }
        else
        {
            this.stageIndex = 0;
            this.groundOffsetX = -44;
            this.groundOffsetY = -44;
            this.scrollMode = 1;
            this.lives = 3;
            this.materialThree = 5;
            this.materialTwo = 5;
            this.materialOne = 5;
            this.insuranceLevel = 2;
            this.shotsRemaining = 2;
            this.fireLevel = 0;
            this.assistLevel = 0;
            // With gameTick and stageIndex back at 0, the menu shows the first-run items.
            this.gameState = 0;
            this.spawnIndexA = 0;
            this.spawnIndexB = 0;
            this.spawnIndexC = 0;

            if (this.soundEnabled)
            {
                this.playMusic(1);
            }
        }
    }

    /**
     * Starts a new game from the character select: new-game values, empty lists and fresh grids.
     * The player object stays until a character is chosen, which clears it.
     */
    private void resetGame()
    {
        this.screenTimer = 5;
        this.textTimer = 20;
        this.textScroll = 0;
        this.gameState = 5;
        this.gameTick = 0;
        this.stageIndex = 0;
        this.groundOffsetX = -44;
        this.groundOffsetY = -44;
        this.scrollMode = 1;
        this.lives = 3;
        this.materialThree = 5;
        this.materialTwo = 5;
        this.materialOne = 5;
        this.insuranceLevel = 2;
        this.shotsRemaining = 2;
        this.fireLevel = 0;
        this.assistLevel = 0;
        this.powerCharge = 100;
        this.enemyGroupIndex = 0;
        this.treeIndex = 0;
        this.spawnIndexA = 0;
        this.spawnIndexB = 0;
        this.spawnIndexC = 0;
        this.hillThree = null;
        this.hillTwo = null;
        this.hillOne = null;
        this.fountain = null;
        this.shopPiece = null;
        this.bossEnemy = null;
        this.playerShotHead = null;
        this.assistShotHead = null;
        this.enemyHead = null;
        this.enemyShots = null;
        this.pickupHead = null;
        this.treeHead = null;
        GameData.gridSprites = new Sprite[22][22];
        GameData.gridBullets = new Sprite[44][44];
        GameData.gridMarkers = new Sprite[11][11];
    }

    /**
     * Each release clears only its own direction bit, so other held directions stay set. Keys 1,
     * 3, 7 and 9 clear both bits of their corner, for example 1 clears left and up.
     */
    protected void keyReleased(int keyCode)
    {
        if (keyCode != KEY_NUM2 && keyCode != -1)
        {
            if (keyCode != KEY_NUM8 && keyCode != -2)
            {
                if (keyCode != KEY_NUM4 && keyCode != -3)
                {
                    if (keyCode != KEY_NUM6 && keyCode != -4)
                    {
                        if (keyCode == KEY_NUM1)
                        {
                            // Masks 254, 253, 251 and 247 clear bits 1, 2, 4 and 8; for key 1 with
                            // mask 5, left and up, the result is 0.
                            inputMask &= 254;
                            inputMask &= 251;
                        }
                        else if (keyCode == KEY_NUM3)
                        {
                            inputMask &= 253;
                            inputMask &= 251;
                        }
                        else if (keyCode == KEY_NUM7)
                        {
                            inputMask &= 254;
                            inputMask &= 247;
                        }
                        else if (keyCode == KEY_NUM9)
                        {
                            inputMask &= 253;
                            inputMask &= 247;
                        }
                    }
                    else
                    {
                        inputMask &= 253;
                    }
                }
                else
                {
                    inputMask &= 254;
                }
            }
            else
            {
                inputMask &= 247;
            }
        }
        else
        {
            inputMask &= 251;
        }
    }
}

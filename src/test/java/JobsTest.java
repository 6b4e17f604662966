/*
 * Drives the game through each screen a player meets, from the logos to the boss and back. Each
 * test starts from a canvas whose own frame thread is stopped, so only frames, press and direct
 * field writes move it. Tests reach a case quickly by setting gameTick, lives, materials or
 * positions on the canvas. They then check the state code, screen pixels and which music Player is
 * started. The codes they rely on are -1 intro, 0 menu, 3 help, 4 service, 5 role picker, 6 play,
 * 7 shop, 8 fail screen and 9 clear screen.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/jobs.md, in its order. */
class JobsTest extends Harness {
	@Test
	void startShowsLogosTextPromptThenMenu() throws Exception {
		// Right after launch the canvas is current and still in the intro state.
		assertSame(c, Display.getDisplay(midlet).getCurrent());
		assertEquals(-1, c.gameState);
		// Each logo's expected colour is the top-left pixel of its own image resource, compared
		// with the screen at 88,40. The logos change as titleTimer reaches 20 and then 40.
		frames(1);
		assertEquals(colourOf("/res/cmcc.png"), pixel(88, 40));
		while (c.titleTimer < 20) frames(1);
		assertEquals(colourOf("/res/mbox.png"), pixel(88, 40));
		while (c.titleTimer < 40) frames(1);
		assertEquals(colourOf("/res/logo.png"), pixel(88, 40));
		// Key code 49 is ignored while the intro runs, so the state stays -1.
		press(49);
		assertEquals(-1, c.gameState, "keys wait for the intro");
		while (c.textScroll > -160) frames(1);
		// At textScroll -160 no bright pixel may yet appear in the prompt strip, x 20 to 156 and y
		// 140 to 152.
		assertFalse(drawn(0xf0f0f0, 20, 140, 156, 152), "no prompt while the text scrolls");
		while (c.textScroll > -170) frames(1);
		frames(1);
		// Once the scroll has passed -170, the prompt is drawn, and key 49 then opens the menu
		// with the menu music started.
		assertTrue(drawn(0xf0f0f0, 20, 140, 156, 152), "start prompt");
		press(49);
		assertEquals(0, c.gameState);
		assertTrue(playing(c.menuMusic));
	}

	@Test
	void menuWidensThenMovesOverFiveRows() {
		// The 61 frames pass the title, and FIRE opens the menu panel, which widens over the next
		// frames. Pixel 100,120 lies inside the panel from its first frame, while 25,120 matches
		// it only once the panel is full width, after 4 more frames.
		frames(61);
		press(FIRE);
		frames(1);
		int panel = pixel(100, 120);
		assertNotEquals(panel, pixel(25, 120), "panel still narrow");
		// A key pressed while the panel widens is dropped.
		press(DOWN);
		assertEquals(0, c.menuIndex, "keys wait for the panel");
		frames(4);
		assertEquals(panel, pixel(25, 120), "panel full width");
		// Six DOWN presses on five rows end at 4, not at 1, so the index stops at the bottom
		// instead of wrapping. Five UP presses likewise stop at 0.
		for (int i = 0; i < 6; i++) press(DOWN);
		assertEquals(4, c.menuIndex);
		for (int i = 0; i < 5; i++) press(UP);
		assertEquals(0, c.menuIndex);
		// SOFT_LEFT on the menu opens the role picker directly.
		press(SOFT_LEFT);
		assertEquals(5, c.gameState);
	}

	@Test
	void helpScrollsAndGoesBack() {
		toMenu();
		press(DOWN);
		press(FIRE);
		assertEquals(3, c.gameState);
		frames(1);
		// Each DOWN scrolls the help by 20 pixels. Twenty-six presses would reach -520, but the
		// scroll stops at -380. UP moves back by the same step and stops at 0.
		press(DOWN);
		assertEquals(-20, c.textScroll);
		for (int i = 0; i < 25; i++) press(DOWN);
		assertEquals(-380, c.textScroll);
		press(UP);
		assertEquals(-360, c.textScroll);
		for (int i = 0; i < 25; i++) press(UP);
		assertEquals(0, c.textScroll);
		frames(1);
		press(FIRE);
		assertEquals(0, c.gameState);
	}

	@Test
	void serviceShowsContactsAndGoesBack() {
		toMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(4, c.gameState);
		frames(1);
		// Dark here means every channel below 64, which is what the 0xc0c0c0 mask tests. Some such
		// pixel must fall in the band where the phone line is drawn.
		assertTrue(dark(30, 90, 150, 104), "phone line");
		press(SOFT_RIGHT);
		assertEquals(0, c.gameState);
	}

	@Test
	void soundRowStopsAndRestartsMusic() throws Exception {
		toMenu();
		// The fourth row toggles sound. The first FIRE clears soundEnabled and stops the menu
		// music, and the second sets it and starts the music again.
		for (int i = 0; i < 3; i++) press(DOWN);
		press(FIRE);
		assertEquals(false, get("soundEnabled"));
		assertNotEquals(Player.STARTED, c.menuMusic.getState());
		press(FIRE);
		assertEquals(true, get("soundEnabled"));
		assertTrue(playing(c.menuMusic));
	}

	@Test
	void exitStopsMusicAndDestroysMidlet() {
		toMenu();
		// The fifth row exits. The host then reports another MIDlet as current, which makes launch
		// start the emulator afresh for the next test.
		for (int i = 0; i < 4; i++) press(DOWN);
		press(FIRE);
		assertNotEquals(Player.STARTED, c.menuMusic.getState());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	void characterSelectionCyclesRolesAndLoadsTheSheet() throws Exception {
		toMenu();
		press(FIRE);
		assertEquals(5, c.gameState);
		// LEFT from role 0 wraps to 2, so roles run 0 to 2. A second LEFT at once is dropped while
		// the panel moves, and 5 frames let it settle. RIGHT then wraps 2 to 0 and the next RIGHT
		// goes to 1.
		press(LEFT);
		assertEquals(2, c.playerRole);
		press(LEFT);
		assertEquals(2, c.playerRole, "keys wait for the panel");
		frames(5);
		press(RIGHT);
		frames(5);
		press(RIGHT);
		assertEquals(1, c.playerRole);
		// FIRE starts play, loading role 1's sheet (checked by its first pixel) and mission 1
		// music.
		press(FIRE);
		assertEquals(6, c.gameState);
		int[] rgb = new int[1];
		c.characterImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(colourOf("/res/imgplayer1.png"), rgb[0] & 0xffffff);
		assertTrue(playing(c.mission1Music));
	}

	@Test
	void playScrollsMovesFiresAndBringsWaves() {
		play(0);
		// After play(0) the player has risen onto layer 1 at row 160.
		assertEquals(1, c.player.layer);
		assertEquals(160, c.player.getRow());
		int ground = c.groundOffsetY;
		// With RIGHT held, one frame moves groundOffsetY by 1 and leaves the player at column 96.
		// Adding UP moves it 6 right to 102 and 6 up, from 160 to 154.
		c.keyPressed(RIGHT);
		frames(1);
		assertEquals(ground + 1, c.groundOffsetY);
		assertEquals(96, c.player.getCol());
		c.keyPressed(UP);
		frames(1);
		assertEquals(102, c.player.getCol());
		assertEquals(154, c.player.getRow());
		c.keyReleased(UP);
		c.keyReleased(RIGHT);
		assertNotNull(c.playerShotHead);
		while (c.enemyShots == null) frames(1);
		PathMover enemy = c.enemyHead;
		int row = enemy.getRow();
		for (int i = 0; i < 30 && enemy.getRow() == row; i++) frames(1);
		assertNotEquals(row, enemy.getRow(), "wave follows its path");
		// At tick 801 the scroll switches to mode 4, where a frame moves groundOffsetX by 1.
		c.gameTick = 800;
		int side = c.groundOffsetX;
		frames(1);
		assertEquals(4, c.scrollMode);
		assertEquals(side + 1, c.groundOffsetX);
		// Stage index 1 from tick 1430 over 50 frames brings hillTwo on from the right. A pickup
		// placed at column 10 drifts off the left and is gone from the prevMarker chain.
		c.stageIndex = 1;
		c.gameTick = 1429;
		Marker pickup = c.pickupHead = new Marker(10, 100, 0);
		frames(50);
		assertTrue(c.hillTwo.getCol() > 0 && c.hillTwo.getCol() < 176, "an obstacle enters from the right");
		for (Marker m = c.pickupHead; m != null; m = m.prevMarker) assertNotSame(pickup, m, "a pickup leaving on the left is dropped");
	}

	@Test
	void insuranceDrainsWavesAndBoss() throws Exception {
		play(0);
		// The boss arrives at tick 1800. After two frames the boss and the head wave each hold
		// their health in delay.
		c.gameTick = 1800;
		frames(2);
		PathMover boss = c.bossEnemy;
		PathMover wave = c.enemyHead;
		int bossHealth = boss.delay;
		int waveHealth = wave.delay;
		// FIRE leaves shotsRemaining at 1. The next frame takes 100 from both healths and draws
		// /res/super.png 40 pixels above the player.
		press(FIRE);
		assertEquals(1, get("shotsRemaining"));
		frames(1);
		assertEquals(bossHealth - 100, boss.delay);
		assertEquals(waveHealth - 100, wave.delay);
		assertEquals(colourOf("/res/super.png"), pixel(c.player.getCol(), c.player.getRow() - 40));
	}

	@Test
	void losingEveryLifeOpensFailScreenThenRestarts() {
		play(0);
		c.enemyGroupIndex = 32;
		for (int life = 3; life > 0; life--) {
			assertEquals(life, c.lives);
			// Health 10 against an enemy shot of 50 laid on the player costs a life in one frame.
			// While lives remain, 11 frames later the player has risen again with delay back at
			// 2000.
			c.player.delay = 10;
			c.enemyShots = new Token(c.player.getCol(), c.player.getRow(), 0, 50);
			frames(1);
			assertEquals(life - 1, c.lives);
			if (life > 1) {
				frames(11);
				assertEquals(1, c.player.layer, "rises in again");
				assertEquals(2000, c.player.delay);
			}
		}
		assertEquals(8, c.gameState);
		assertTrue(playing(c.loseMusic));
		// materialOne is zeroed so the restart can be seen to set it to 5. Keys count only after 5
		// frames, and key 49 then returns to the picker with 3 lives.
		c.materialOne = 0;
		press(49);
		assertEquals(8, c.gameState, "keys wait on the fail screen");
		frames(5);
		press(49);
		assertEquals(5, c.gameState);
		assertEquals(3, c.lives);
		assertEquals(5, c.materialOne);
	}

	@Test
	void shopOpensOnTouchSellsAndLeaves() throws Exception {
		play(0);
		// The shop piece exists from tick 201. Its posY is set in the same 25-per-pixel units that
		// placePlayer uses, and putting the player on the centre of the piece's grid cell opens
		// the shop.
		c.gameTick = 200;
		frames(1);
		c.shopPiece.posY = 120 * 25;
		frames(1);
		int[] cell = cellOf(c.shopPiece);
		placePlayer(cell[0], cell[1]);
		frames(1);
		assertEquals(7, c.gameState);
		frames(1);
		// The first FIRE opens the confirm box, and the second buys fire level 1, leaving
		// materials 3, 2 and 0.
		press(FIRE);
		assertEquals(true, get("shopConfirmOpen"));
		press(FIRE);
		assertEquals(1, c.fireLevel);
		assertArrayEquals(new int[] {3, 2, 0}, new int[] {c.materialOne, c.materialTwo, c.materialThree});
		// Assist costs more than is left, so confirming buys nothing and closes the box.
		press(DOWN);
		press(FIRE);
		frames(1);
		press(FIRE);
		assertEquals(0, c.assistLevel, "assist costs more than is left");
		assertEquals(false, get("shopConfirmOpen"));
		// Two UP presses from row 1 reach row 4, so the shop list wraps at the top, unlike the
		// main menu. Leaving by row 4 places the player 60 pixels right of the shop piece.
		press(UP);
		press(UP);
		assertEquals(4, c.menuIndex);
		press(FIRE);
		assertEquals(6, c.gameState);
		assertEquals(c.shopPiece.getCol() + 60, c.player.getCol());
	}

	@Test
	void pauseMenuResumesAndRestarts() {
		play(0);
		int tick = c.gameTick;
		// SOFT_LEFT pauses into the menu. gameTick holds still, since frames advances it only in
		// state 6.
		press(SOFT_LEFT);
		assertEquals(0, c.gameState);
		frames(10);
		assertEquals(tick, c.gameTick);
		// The pause menu has six rows. Its first row resumes play, and so does SOFT_RIGHT. Its
		// second row restarts at the picker with gameTick reset to 0.
		for (int i = 0; i < 6; i++) press(DOWN);
		assertEquals(5, c.menuIndex);
		for (int i = 0; i < 5; i++) press(UP);
		press(FIRE);
		assertEquals(6, c.gameState);
		press(SOFT_LEFT);
		frames(10);
		press(SOFT_RIGHT);
		assertEquals(6, c.gameState);
		press(SOFT_LEFT);
		frames(10);
		press(DOWN);
		press(FIRE);
		assertEquals(5, c.gameState);
		assertEquals(0, c.gameTick);
	}

	@Test
	void bossFightEndsInStageClearAndNextStage() {
		play(0);
		// materialOne 7 shows that the clear screen keeps materials into the next stage.
		c.materialOne = 7;
		c.gameTick = 1800;
		frames(1);
		PathMover boss = c.bossEnemy;
		assertEquals(GameData.KIND_D1, boss.type);
		// The boss, of kind KIND_D1, moves right over 4 frames while firing.
		int col = boss.getCol();
		frames(4);
		assertTrue(boss.getCol() > col);
		assertNotNull(c.enemyShots);
		// With boss health 100, one insurance shot starts its explosion (phase above 3), and play
		// then runs on until the clear screen.
		boss.delay = 100;
		press(FIRE);
		frames(1);
		assertTrue(boss.phase > 3, "explosion runs");
		while (c.gameState == 6) frames(1);
		assertEquals(9, c.gameState);
		assertTrue(playing(c.victoryMusic));
		// As on the fail screen, a key counts only after 5 frames. Key 49 then starts stage index
		// 1 with mission 2 music.
		press(49);
		assertEquals(9, c.gameState, "keys wait on the clear screen");
		frames(5);
		press(49);
		assertEquals(6, c.gameState);
		assertEquals(1, c.stageIndex);
		assertEquals(7, c.materialOne);
		assertTrue(playing(c.mission2Music));
	}

	@Test
	void hidingIdlesTheLoopAndStopsMusic() throws Exception {
		// This test runs on the canvas's own thread. startApp builds a canvas whose loop runs, and
		// introDone lets key 49 open the menu at once.
		midlet.startApp();
		c = midlet.canvas;
		shown();
		c.introDone = true;
		press(49);
		assertTrue(playing(c.menuMusic));
		GameCanvas.inputMask = 4;
		Display display = Display.getDisplay(midlet);
		// Showing another Displayable sets hidden, clears inputMask and stops the music, and
		// titleTimer then stays still for 300 ms. Showing the canvas again restarts both.
		display.setCurrent(new Form(""));
		waitFor(() -> c.hidden);
		Thread.sleep(200);
		assertEquals(0, GameCanvas.inputMask);
		assertNotEquals(Player.STARTED, c.menuMusic.getState());
		int title = c.titleTimer;
		Thread.sleep(300);
		assertEquals(title, c.titleTimer, "loop idles");
		display.setCurrent(c);
		shown();
		assertTrue(playing(c.menuMusic));
		Thread.sleep(300);
		assertTrue(c.titleTimer > title);
		// The loop is stopped again so the canvas ends in the state the other tests start from.
		stopLoop();
	}
}

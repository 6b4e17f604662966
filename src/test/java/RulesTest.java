/*
 * Checks, one rule at a time, the pieces the game's screens rest on: the sprite grid, path movers,
 * player bounds, shop prices and caps, shot levels, drops, fountains, contact damage, hills, role
 * specials, stages and text loading. The grid, mover and player rules are checked on their own
 * objects, with no canvas frame. Other tests start play and then set canvas fields directly.
 * gameTick is usually set one below the tick a check needs, because frames adds one before each
 * paint.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, grouped by the part that holds them. */
class RulesTest extends Harness {
	@Test
	void gridPlacesCellsFromTheAnchorAndSkipsCellsOutside() {
		Sprite[][] grid = new Sprite[22][22];
		Sprite sprite = new Sprite();
		sprite.setPos(100, 120);
		// Anchored at 100,120 with sizes 20 and 24, the shape fills cells 9,11 and 10,12, and
		// removeSprite with the same arguments clears both. At 170,40 the extra shape value 200
		// maps outside the 22 by 22 grid and is skipped without failing.
		GameData.placeSprite(new int[] {0, 3}, grid, sprite, 20, 24);
		assertSame(sprite, grid[9][11]);
		assertSame(sprite, grid[10][12]);
		GameData.removeSprite(new int[] {0, 3}, grid, sprite, 20, 24);
		assertNull(grid[10][12]);
		assertNull(grid[9][11]);
		sprite.setPos(170, 40);
		GameData.placeSprite(new int[] {0, 3, 200}, grid, sprite, 20, 24);
		assertSame(sprite, grid[0][20]);
		assertSame(sprite, grid[1][21]);
	}

	@Test
	void pathMoverTakesEveryLegAndConfiguresByAbsoluteType() {
		PathMover mover = new PathMover(0, 0);
		// After 30 advances on path 5, the speed is 35,35, so the mover has turned onto its second
		// leg. Path 0 reaches index 6 after 64 advances.
		mover.setPath(GameData.BITMASKS[5], 0L, GameData.OFFSETS_A[5]);
		for (int i = 0; i < 30; i++) mover.advance();
		assertArrayEquals(new int[] {35, 35}, new int[] {mover.speedX, mover.speedY}, "two-point path turns");
		mover = new PathMover(0, 0);
		mover.setPath(GameData.BITMASKS[0], 0L, GameData.OFFSETS_A[0]);
		for (int i = 0; i < 64; i++) mover.advance();
		assertEquals(6, mover.pathIndex, "reaches the last point");
		mover = new PathMover(0, 0);
		// With pattern -1 and three points, two advances bring pathIndex back to 0 with speedX 1.
		mover.setPath(3L, -1L, new int[][] {{1, 1}, {2, 2}, {3, 3}});
		mover.advance();
		mover.advance();
		assertEquals(0, mover.pathIndex, "pattern -1 wraps at the last index");
		assertEquals(1, mover.speedX);
		// Type -4 configures delay 800 and timeout 15, and unknown type 7 leaves the delay at 800.
		mover.type = -4;
		mover.configure();
		assertEquals(800, mover.delay);
		assertEquals(15, mover.timeout);
		mover.type = 7;
		mover.configure();
		assertEquals(800, mover.delay, "unknown type keeps its timing");
	}

	@Test
	void playerStaysOnTheScreen() {
		// setPos keeps columns within 0 to 175 and rows within 38 to 207. move holds the same
		// limits even at speeds of plus or minus 100.
		Player2 player = new Player2(0, 0, 0);
		player.setPos(300, 0);
		assertEquals(175, player.getCol());
		assertEquals(38, player.getRow());
		player.setPos(-5, 500);
		assertEquals(0, player.getCol());
		assertEquals(207, player.getRow());
		player.speedX = -100;
		player.speedY = 100;
		player.move();
		assertEquals(0, player.getCol());
		assertEquals(207, player.getRow());
		player.setPos(175, 38);
		player.speedX = 100;
		player.speedY = -100;
		player.move();
		assertEquals(175, player.getCol());
		assertEquals(38, player.getRow());
	}

	/** Opens the shop at row index with the given stock and confirms with FIRE. */
	void buy(int row) {
		// The first FIRE opens the confirm box and the second confirms it.
		c.menuIndex = row;
		press(FIRE);
		press(FIRE);
	}

	void shop() {
		// Forcing state 7 from play and giving 99 of each material lets every price be read as a
		// drop from 99.
		play(0);
		c.gameState = 7;
		c.materialOne = c.materialTwo = c.materialThree = 99;
	}

	int[] stock() {
		return new int[] {c.materialOne, c.materialTwo, c.materialThree};
	}

	@Test
	void shopChargesEachLevelsCostUpToItsMaximum() {
		shop();
		// Fire levels 1 to 3 cost 13, 15 and 30 in total, taking 99 down to 86, 84 and 69. A
		// fourth buy changes nothing. Four assist buys reach level 3 for 20, 14 and 15. Four
		// insurance buys leave level 5 and cost 22, 15 and 26.
		buy(0);
		buy(0);
		buy(0);
		assertEquals(3, c.fireLevel);
		assertArrayEquals(new int[] {86, 84, 69}, stock());
		buy(0);
		assertEquals(3, c.fireLevel, "fire level stops at 3");
		assertArrayEquals(new int[] {86, 84, 69}, stock());
		buy(1);
		buy(1);
		buy(1);
		buy(1);
		assertEquals(3, c.assistLevel);
		assertArrayEquals(new int[] {66, 70, 54}, stock());
		for (int i = 0; i < 4; i++) buy(2);
		assertEquals(5, c.insuranceLevel, "insurance stops at 5");
		assertArrayEquals(new int[] {44, 55, 28}, stock());
	}

	@Test
	void shopHealsOnlyBelowFullAndCancels() throws Exception {
		shop();
		// At full health, 2000, the heal row charges nothing.
		buy(3);
		assertArrayEquals(new int[] {99, 99, 99}, stock(), "full health is not sold");
		c.player.delay = 500;
		c.menuIndex = 3;
		press(FIRE);
		// RIGHT moves to the cancel button, where FIRE buys nothing. SOFT_RIGHT also closes the
		// box.
		press(RIGHT);
		press(FIRE);
		assertEquals(500, c.player.delay, "the cancel button buys nothing");
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals(false, get("shopConfirmOpen"));
		assertEquals(500, c.player.delay);
		// A heal restores 500 to 2000 for 5, 3 and 1 materials.
		buy(3);
		assertEquals(2000, c.player.delay);
		assertArrayEquals(new int[] {94, 96, 98}, stock());
		// With no materials, confirming fire level 1 buys nothing and closes the box.
		c.materialOne = c.materialTwo = c.materialThree = 0;
		c.menuIndex = 0;
		press(FIRE);
		frames(1);
		press(FIRE);
		assertEquals(0, c.fireLevel);
		assertEquals(false, get("shopConfirmOpen"));
	}

	@Test
	void fireAndAssistLevelsAddStrongerShots() throws Exception {
		// Firing at tick 30 makes one shot of 50 and no assist shot, and assist level 1 adds
		// assist shots of 50. At fire level 2, tick 40 gives two shots linked through below, 100
		// each.
		play(0);
		c.enemyGroupIndex = 32;
		c.playerShotHead = null;
		c.gameTick = 29;
		frames(1);
		assertNull(c.playerShotHead.below);
		assertEquals(50, c.playerShotHead.damage);
		assertNull(get("assistShotHead"));
		c.assistLevel = 1;
		c.gameTick = 35;
		frames(1);
		assertEquals(50, ((Token) get("assistShotHead")).damage, "assist shots hurt at fire level 0");
		c.fireLevel = 2;
		c.playerShotHead = null;
		c.gameTick = 39;
		frames(1);
		assertNotNull(c.playerShotHead.below);
		assertEquals(100, c.playerShotHead.damage);
		assertEquals(100, c.playerShotHead.below.damage);
		assertNotNull(get("assistShotHead"));
		// The placed shot of 50 hits the enemy with health 1000 only once in 3 frames, leaving
		// 950, and is then unlinked.
		Token shot = c.playerShotHead = new Token(20, 100, 0, 50);
		shot.setActive(true);
		PathMover enemy = new PathMover(20, 100);
		enemy.delay = 1000;
		GameData.gridBullets[15][4] = enemy;
		frames(3);
		assertEquals(950, enemy.delay, "a spent shot hits once");
		for (Token t = c.playerShotHead; t != null; t = t.below) assertNotSame(shot, t, "spent shot unlinked");
	}

	@Test
	void killedEnemiesDropMaterialsThatStopAt99() {
		play(0);
		c.enemyGroupIndex = 32;
		// A type 4 enemy in phase 2 is removed within 3 frames and drops pickups of types 0, 1 and
		// 2, one bit each in kinds.
		PathMover enemy = new PathMover(60, 100);
		enemy.type = 4;
		enemy.phase = 2;
		c.enemyHead = enemy;
		frames(3);
		assertNull(c.enemyHead);
		int kinds = 0;
		for (Marker marker = c.pickupHead; marker != null; marker = marker.prevMarker) kinds |= 1 << marker.type;
		assertEquals(7, kinds, "one of each material");
		c.pickupHead = null;
		// Fresh gridMarkers clears the cells held by the dropped pickups before the collection
		// check.
		GameData.gridMarkers = new Sprite[11][11];
		c.materialOne = 98;
		for (int i = 0; i < 2; i++) {
			// Its cell, once it drifts a pixel down, is the player's.
			c.pickupHead = new Marker(c.player.getCol(), c.player.getRow() + 10, 0);
			frames(1);
			assertNull(c.pickupHead, "collected");
		}
		// Two collected pickups take materialOne from 98 only to 99.
		assertEquals(99, c.materialOne);
	}

	@Test
	void fountainsHealAndSpeedTheInsuranceRecharge() throws Exception {
		play(0);
		c.enemyGroupIndex = 32;
		set("shotsRemaining", 0);
		set("powerCharge", 100);
		c.gameTick = 19;
		frames(1);
		assertEquals(0, get("powerCharge"), "a full bar empties first");
		c.gameTick = 29;
		frames(1);
		assertEquals(1, get("powerCharge"));
		set("fountain", new Piece(c.player.getCol(), c.player.getRow(), GameData.TYPE_102));
		c.gameTick = 39;
		frames(1);
		assertEquals(6, get("powerCharge"));
		set("powerCharge", 98);
		c.gameTick = 49;
		frames(1);
		assertEquals(1, get("shotsRemaining"), "a full bar grants a shot");
		set("fountain", new Piece(c.player.getCol(), c.player.getRow(), GameData.TYPE_101));
		c.player.delay = 1950;
		c.gameTick = 59;
		frames(1);
		assertEquals(2000, c.player.delay);
	}

	@Test
	void contactAndShotsCostHealthThenLives() {
		play(0);
		c.enemyGroupIndex = 32;
		int col = c.player.getCol(), row = c.player.getRow();
		// (row - 32) / 4 and col / 4 put the enemy on the player's own gridBullets cell. Contact
		// with health 500 takes 2000 to 1500 and sends the enemy to phase 2.
		PathMover weak = new PathMover(col, row);
		weak.type = 1;
		weak.delay = 500;
		GameData.gridBullets[(row - 32) / 4][col / 4] = weak;
		frames(1);
		assertEquals(1500, c.player.delay);
		assertEquals(2, weak.phase);
		c.player.delay = 50;
		// A shot of 50 against health 50 leaves exactly 0 and keeps the life.
		c.enemyShots = new Token(col, row, 0, 50);
		frames(1);
		assertEquals(0, c.player.delay);
		assertEquals(3, c.lives, "exactly 0 keeps the life");
		c.lives = 1;
		// With one life left, contact with health 5000 costs that one life and opens the fail
		// screen.
		PathMover strong = new PathMover(col, row);
		strong.type = 1;
		strong.delay = 5000;
		GameData.gridBullets[(row - 32) / 4][col / 4] = strong;
		frames(1);
		assertEquals(0, c.lives, "one contact costs one life");
		assertEquals(8, c.gameState);
		assertTrue(playing(c.loseMusic));
	}

	@Test
	void hillsBlockCarryAndCrushThePlayer() {
		play(0);
		c.enemyGroupIndex = 32;
		// A hill at 88,104 stops the player at row 136 with UP held. A hill at 88,200 crushes a
		// player placed at the bottom edge, costing a life and moving it to column 100.
		c.hillOne = new Piece(88, 104, 1);
		placePlayer(92, 136);
		c.keyPressed(UP);
		frames(1);
		assertEquals(136, c.player.getRow(), "blocked below the hill");
		c.keyReleased(UP);
		c.hillOne = new Piece(88, 200, 1);
		frames(1);
		placePlayer(60, 204);
		frames(1);
		assertEquals(2, c.lives, "crushed at the bottom edge");
		assertEquals(100, c.player.getCol());
	}

	@Test
	void roleOneSpecialHoldsEnemiesAndBoss() {
		// Role 1's FIRE, 30 frames into the boss, freezes the head wave's position and health and
		// the boss's column and health for 5 frames.
		play(1);
		c.gameTick = 1800;
		frames(30);
		PathMover wave = c.enemyHead;
		PathMover boss = c.bossEnemy;
		int[] before = {wave.posX, wave.posY, wave.delay, boss.posX, boss.delay};
		press(FIRE);
		frames(5);
		assertArrayEquals(before, new int[] {wave.posX, wave.posY, wave.delay, boss.posX, boss.delay});
	}

	@Test
	void eachStagesLastTreeArrives() {
		play(0);
		// At tick 1531 the newest tree takes its kind from treeData[0][26] and its row from
		// [0][25].
		c.gameTick = 1530;
		frames(1);
		assertEquals(GameData.treeData[0][26], c.treeHead.kind);
		assertEquals(GameData.treeData[0][25], c.treeHead.getRow());
	}

	@Test
	void stagesAdvanceThenTheRunRestartsAtTheMenu() {
		play(0);
		c.fireLevel = 2;
		c.stageIndex = 1;
		// A frame at tick 46 runs stage index 1. Then, with the clear screen forced and
		// screenTimer 0, key 49 moves to stage 2, keeping fire level 2 and starting mission 3
		// music. Its first hill comes within 41 frames.
		c.gameTick = 45;
		frames(1);
		c.gameState = 9;
		c.screenTimer = 0;
		press(49);
		assertEquals(2, c.stageIndex);
		assertEquals(2, c.fireLevel);
		assertTrue(playing(c.mission3Music));
		frames(41);
		assertNotNull(c.hillOne, "the next stage's obstacles spawn");
		// A clear screen at stage index 2 ends the run. It resets stage, fire level and lives and
		// returns to the menu music.
		c.gameState = 9;
		c.lives = 1;
		press(49);
		assertEquals(0, c.gameState);
		assertEquals(0, c.stageIndex);
		assertEquals(0, c.fireLevel);
		assertEquals(3, c.lives);
		assertTrue(playing(c.menuMusic));
	}

	@Test
	void textListsSplitAtNewlinesAndDrawBelowTheScreensText() throws Exception {
		// loadText splits on newlines and keeps empty lines.
		assertArrayEquals(new String[] {"one"}, (String[]) call("loadText", "one"));
		assertArrayEquals(new String[] {"a", "", "b"}, (String[]) call("loadText", "a\n\nb"));
		// Two wide lines set as serviceText are drawn on the service screen from row 150, one font
		// height apart.
		c.serviceText = (String[]) call("loadText", "MMMM\nMMMM");
		c.gameState = 4;
		frames(1);
		int height = javax.microedition.lcdui.Font.getFont(0, 0, 0).getHeight();
		assertTrue(dark(30, 150, 80, 150 + height), "first line");
		assertTrue(dark(30, 150 + height, 80, 150 + 2 * height), "second line");
	}
}

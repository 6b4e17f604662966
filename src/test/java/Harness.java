import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeEach;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real gameMidlet in headless MicroEmulator and drives its canvas as the host does:
 * keys through keyPressed/keyReleased, frames through paint on an off-screen Image, with gameTick
 * and titleTimer advanced as GameCanvas.run advances them.
 */
abstract class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static gameMidlet midlet;
	GameCanvas c;
	Graphics g;
	Image screen;

	@BeforeEach
	void launch() throws Exception {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
			Headless.main(new String[] {"--appclassloader", "system", "gameMidlet"});
			midlet = (gameMidlet) MIDletBridge.getCurrentMIDlet();
		} else {
			// MIDP resumes through startApp, which builds a new GameCanvas and shows it.
			midlet.startApp();
		}
		c = midlet.canvas;
		stopLoop();
		GameCanvas.inputMask = 0;
		screen = Image.createImage(176, 208);
		g = screen.getGraphics();
	}

	/** Stops the canvas's own frame thread so that the test alone advances frames. */
	void stopLoop() throws Exception {
		shown();
		c.running = false;
		c.gameThread.join(2000);
	}

	/** Waits until the host has shown the canvas: showNotify has returned and it is current. */
	void shown() throws InterruptedException {
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == c);
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("the host did not answer in 5 s");
		}
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			c.titleTimer = c.titleTimer < 50000 ? c.titleTimer + 1 : 0;
			if (c.gameState == 6) {
				c.gameTick++;
			}
			c.paint(g);
		}
	}

	void press(int key) {
		c.keyPressed(key);
		c.keyReleased(key);
	}

	/** From the title through the menu's first row to the role picker. */
	void toMenu() {
		frames(61);
		press(FIRE);
		frames(5);
	}

	/** Starts stage 1 with the given role and lets the player rise in. */
	void play(int role) {
		toMenu();
		press(FIRE);
		for (int i = 0; i < role; i++) {
			press(RIGHT);
			frames(5);
		}
		press(FIRE);
		frames(12);
	}

	Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(c);
	}

	void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(c, value);
	}

	Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(c, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	boolean playing(Player p) {
		return c.currentMusic == p && p.getState() == Player.STARTED;
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Whether any pixel in the box passes the test. */
	boolean any(int x0, int y0, int x1, int y1, IntPredicate test) {
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (test.test(pixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether any pixel in the box is at least as bright as min in every channel. */
	boolean drawn(int min, int x0, int y0, int x1, int y1) {
		return any(x0, y0, x1, y1, p -> (p & 0xff0000) >= (min & 0xff0000) && (p & 0xff00) >= (min & 0xff00) && (p & 0xff) >= (min & 0xff));
	}

	/** The centre, in screen pixels, of a gridSprites cell held by the piece. */
	static int[] cellOf(Sprite piece) {
		for (int row = 0; row < 22; row++) {
			for (int col = 0; col < 22; col++) {
				if (GameData.gridSprites[row][col] == piece) {
					return new int[] {col * 8 + 4, row * 8 + 32 + 4};
				}
			}
		}
		throw new AssertionError("piece holds no cell");
	}

	void placePlayer(int col, int row) {
		c.player.posX = col * 25;
		c.player.posY = row * 25;
	}

	boolean dark(int x0, int y0, int x1, int y1) {
		return any(x0, y0, x1, y1, p -> (p & 0xc0c0c0) == 0);
	}

	static int colourOf(String resource) throws Exception {
		int[] rgb = new int[1];
		Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}
}

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class JobsTest extends Harness {
	@Test
	void startShowsLogosTextPromptThenMenu() throws Exception {
		assertSame(c, Display.getDisplay(midlet).getCurrent());
		assertEquals(-1, c.gameState);
		frames(1);
		assertEquals(colourOf("/res/cmcc.png"), pixel(88, 40));
		while (c.titleTimer < 20) frames(1);
		assertEquals(colourOf("/res/mbox.png"), pixel(88, 40));
		while (c.titleTimer < 40) frames(1);
		assertEquals(colourOf("/res/logo.png"), pixel(88, 40));
		press(49);
		assertEquals(-1, c.gameState, "keys wait for the intro");
		while (c.textScroll > -160) frames(1);
		assertFalse(drawn(0xf0f0f0, 20, 140, 156, 152), "no prompt while the text scrolls");
		while (c.textScroll > -170) frames(1);
		frames(1);
		assertTrue(drawn(0xf0f0f0, 20, 140, 156, 152), "start prompt");
		press(49);
		assertEquals(0, c.gameState);
		assertTrue(playing(c.menuMusic));
	}

	@Test
	void exitDestroysMidlet() throws Exception {
		toMenu();
		for (int i = 0; i < 4; i++) press(DOWN);
		press(FIRE);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		assertNotEquals(javax.microedition.media.Player.STARTED, c.menuMusic.getState());
	}
}

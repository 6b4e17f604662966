/*
 * Starts the game by creating a GameCanvas and showing it on the MIDlet's Display; pausing and
 * destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class gameMidlet extends MIDlet {
	GameCanvas canvas;
	Display display;

	protected void destroyApp(boolean arg0)
	throws MIDletStateChangeException
	{
	}

	protected void startApp()
	throws MIDletStateChangeException
	{
		// startApp also runs on resume after a pause, so each resume builds a fresh canvas.
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

}

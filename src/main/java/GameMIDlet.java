/*
 * The start: creates the game's canvas, shows it full screen and starts its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private DataReader canvas;

	protected void startApp() {
		if (canvas == null) {
			Display display = Display.getDisplay(this);
			canvas = new DataReader(display);
			display.setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}
}

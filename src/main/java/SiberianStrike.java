/*
 * MIDlet entry point. The constructor builds the single MainCanvas and runs it on a new thread,
 * startApp shows that canvas, and destroyApp stops the loop before it clears the display and
 * reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SiberianStrike extends MIDlet {
	long seed = 0x12345678;
	public static boolean started = false;
	public static Thread gameThread;
	static MainCanvas gameCanvas;

	public SiberianStrike() {
		System.gc();
		MainCanvas.midlet = this;
		gameCanvas = new MainCanvas();
		gameThread = new Thread(gameCanvas);
		gameThread.start();
	}

	public void destroyApp(boolean unconditional) {
		MainCanvas.running = false;
		MainCanvas.setRunning(false);
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
}

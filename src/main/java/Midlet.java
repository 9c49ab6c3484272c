/*
 * MIDlet that shows the shared GameCanvas and drives it from its own thread, repainting about
 * every 20 ms until destroyApp sets destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
  extends MIDlet
  implements Runnable  {
	
	public static boolean destroyed = false;
	public static Midlet instance = null;
	public static Display display = null;
	
	public void run() {
		while (!destroyed) {
			synchronized (this) {
				GameCanvas.getInstance().repaint();
				// serviceRepaints blocks until the queued paint finishes, so each pass waits for
				// its frame.
				GameCanvas.getInstance().serviceRepaints();
				Thread.yield();

				try  {
					Thread.sleep(20L);
				} catch (InterruptedException e) {}
			}
		}
	}

	protected void startApp() {
		display.setCurrent(GameCanvas.getInstance());
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		// This ends the run loop after its current pass.
		destroyed = true;
		notifyDestroyed();
	}

	public Midlet() {
		instance = this;
		display = Display.getDisplay(this);
		
		Thread.currentThread().setPriority(10);
		Thread thread = new Thread(this);
		thread.start();
		thread.setPriority(10);
	}
	
}

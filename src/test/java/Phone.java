import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game headless in MicroEmulator and presses keys through the host, as a player does. */
public class Phone {
	public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public interface Condition {
		boolean holds();
	}

	/** No dialog is open and no state change is pending. */
	public static final Condition SETTLED = new Condition() {
		public boolean holds() {
			return GameCanvas.overlay == null && GameCanvas.nextState == -1;
		}
	};

	/** Starts the MIDlet and waits until the main menu is up. */
	public static void start() {
		launch();
		waitForState(0);
	}

	/** Starts the MIDlet and waits until the host paints its canvas: the splash. */
	public static void launch() {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Midlet" });
		waitFor("the splash", new Condition() {
			public boolean holds() {
				return GameCanvas.state == -8;
			}
		});
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Waits until the game is in the state, with no dialog open. */
	public static void waitForState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state && SETTLED.holds();
			}
		});
	}

	/** Opens a state between two frames once no dialog is open and no state change is pending, and waits for it. */
	public static void enter(final int state) {
		waitFor("the game to settle", new Condition() {
			public boolean holds() {
				synchronized (GameCanvas.getInstance()) {
					boolean settled = SETTLED.holds();
					if (settled) {
						GameCanvas.nextState = state;
					}
					return settled;
				}
			}
		});
		waitForState(state);
	}

	/** Answers the open dialog with a key, held down until the dialog has taken it. */
	public static void answer(int code) {
		holdUntil(code, "the dialog to take the key", new Condition() {
			public boolean holds() {
				synchronized (GameCanvas.getInstance()) {
					return GameCanvas.overlay == null || !GameCanvas.overlayActive || GameCanvas.menuState[10] != -1;
				}
			}
		});
	}

	/** Waits until a dialog with the text is open. */
	public static void waitForDialog(final int text) {
		waitFor("dialog " + text, new Condition() {
			public boolean holds() {
				return GameCanvas.overlay != null && GameCanvas.overlayActive && GameCanvas.menu != null && GameCanvas.menu[0] == text && GameCanvas.menuState[8] >= 5;
			}
		});
	}

	public static void press(int code) {
		down(code);
		sleep(80);
		up(code);
		sleep(80);
	}

	/** Presses a key and keeps it down. */
	public static void down(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	public static void up(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** Holds a key down until the dialog with the text opens. */
	public static void holdUntilDialog(int code, int text) {
		down(code);
		waitForDialog(text);
		up(code);
	}

	/** Holds a key down until the game has done what it should. */
	public static void holdUntil(int code, String what, Condition condition) {
		down(code);
		waitFor(what, condition);
		up(code);
	}

	public static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			press(digits.charAt(i));
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

/*
 * Changes difficulty, sound and vibration on the options screen by keys, then quits through the
 * main menu and waits for the MIDlet to be destroyed. It then puts other values in memory and
 * reads the settings back, to show that leaving the game wrote them to the SETTINGS record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void settingsChangedInTheMenuAreSavedOnExitAndReadBack() {
		Phone.start();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(3);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		// The left soft key confirms the options, so the three values already hold before the
		// screen is left with the right soft key.
		Phone.press(Phone.SOFT1);
		assertEquals(2, GameScreen2.difficulty);
		assertFalse(GameCanvas.isSoundEnabled());
		assertFalse(GameCanvas.isVibrationEnabled());
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SELECT);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return Midlet.destroyed;
			}
		});
		// Setting values other than the saved ones means the assertions after loadSettings can
		// only pass through the stored record, not values left in memory.
		GameScreen2.difficulty = 0;
		GameCanvas.setSoundEnabled(true);
		GameCanvas.setVibrationEnabled(true);
		GameScreen2.loadSettings();
		assertEquals(2, GameScreen2.difficulty);
		assertFalse(GameCanvas.isSoundEnabled());
		assertFalse(GameCanvas.isVibrationEnabled());
		assertTrue(GameCanvas.recordStoreExists("SETTINGS"));
	}
}

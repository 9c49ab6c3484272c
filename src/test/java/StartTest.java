import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheMainMenuAndMovesItsCursor() {
		Phone.launch();
		// a key pressed before the key map is read is ignored
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.loadStep < 8);
		Phone.waitForState(0);
		// the frame loop and startApp ask for the canvas at once: both must get the one shown
		assertSame(GameCanvas.getInstance(), MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		assertEquals(1, GameScreen2.noProgress);
		assertEquals("the high-score table is read while loading", 10 * GameCanvas.getTextChunk(37).length, GameScreen2.nameOffsets[10]);
		assertNotNull(GameScreen2.cachedItems[1]);
		assertEquals(0, GameScreen2.menuLayouts[1][1]);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen2.menuLayouts[1][1]);
	}
}

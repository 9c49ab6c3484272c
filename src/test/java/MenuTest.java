/*
 * Exercises GameScreen2's menus in one MIDlet, started once, by jumping to a state with
 * Phone.enter and then pressing keys as a player does. Before each test the main menu is entered
 * and up is pressed seven times, so that key counts on the main menu start from the top item.
 * Tests set statics such as noProgress, unlockedLevel and selectedLevel first. They clear
 * cachedItems[4] when the level list must be rebuilt from those values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens of GameScreen2, played by keys from the main menu. */
public class MenuTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Before
	public void backToTheMainMenu() {
		Phone.enter(0);
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.UP);
		}
	}

	@Test
	public void mainMenuOpensTheChosenItem() {
		GameScreen2.noProgress = 1;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(3);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.SOFT1);
		// The expected state follows noProgress as it stands now: 7 when it is 1, otherwise 6.
		// selectedLevel must be 0 either way.
		Phone.waitForState(GameScreen2.noProgress == 1 ? 7 : 6);
		assertEquals(0, GameScreen2.selectedLevel);
	}

	@Test
	public void helpShowsTheTopicTextAndScrolls() {
		GameScreen2.noProgress = 1;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		final int[] panel = GameScreen2Access.panel();
		assertEquals(GameScreen2.optionData[3][3], panel[0]);
		boolean spriteLine = false;
		// Lines sit in textLayout as triples from index panel[15], with panel[1] lines in all; a
		// line whose first entry is -1 is counted as a sprite line.
		for (int line = panel[15]; line < panel[15] + 3 * panel[1]; line += 3) {
			spriteLine |= panel[line] == -1;
		}
		assertTrue("the rules show the pickups", spriteLine);
		// A positive panel[10] means the text runs past the panel, so holding down must raise the
		// scroll value in panel[9] above 0.
		assertTrue("the rules are longer than the panel", panel[10] > 0);
		Phone.holdUntil(Phone.DOWN, "the text to scroll", new Phone.Condition() {
			public boolean holds() {
				return panel[9] > 0;
			}
		});
		Phone.press(Phone.SOFT2);
		Phone.waitForState(4);
	}

	@Test
	public void aboutCheatsUnlockLevels() {
		GameScreen2.unlockedLevel = 0;
		GameScreen2.noProgress = 1;
		Phone.enter(9);
		// Each digit string typed in state 9 opens dialog 56 and raises unlockedLevel by one, 0 to
		// 1 and then 1 to 2.
		Phone.type("26684683");
		Phone.waitForDialog(56);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(9);
		assertEquals(1, GameScreen2.unlockedLevel);
		Phone.type("6398527");
		Phone.waitForDialog(56);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(9);
		assertEquals(2, GameScreen2.unlockedLevel);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0);
		// Leaving this screen clears noProgress, so select on the top item now opens state 6
		// rather than 7.
		assertEquals(0, GameScreen2.noProgress);
		Phone.press(Phone.SELECT);
		Phone.waitForState(6);
	}

	@Test
	public void levelSelectListsTheUnlockedLevelsAndOpensTheIntro() {
		GameScreen2.unlockedLevel = 2;
		// Clearing the cached item forces state 6 to rebuild the level list. With unlockedLevel 2
		// it has three entries, for indices 0 to 2, and the second one selects level 1.
		GameScreen2.cachedItems[4] = null;
		Phone.enter(6);
		assertEquals(3, GameScreen2.menuLayouts[4][3]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitForState(7);
		assertEquals(1, GameScreen2.selectedLevel);
	}

	@Test
	public void highScoresShowTheStoredTableAndAreCleared() throws Exception {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// Each row is a short, a byte and a short, with i from 0 to 9. So row 0 carries the score
		// 1000 and the byte of row 9 is 19, the two values checked once the table shows ten rows.
		for (int i = 0; i < 10; i++) {
			out.writeShort(i + 1);
			out.writeByte(10 + i);
			out.writeShort(1000 - i);
		}
		GameCanvas.deleteRecordStore("HIGHSCORES");
		RecordStore store = RecordStore.openRecordStore("HIGHSCORES", true);
		store.addRecord(table.toByteArray(), 0, table.size());
		store.closeRecordStore();
		Phone.enter(1);
		Phone.waitFor("the table's ten rows", new Phone.Condition() {
			public boolean holds() {
				return GameScreen2Access.rows() == 10;
			}
		});
		assertEquals(1000, GameScreen2.scores[0]);
		assertEquals(19, GameScreen2.nameData[9]);
		Phone.holdUntil(Phone.SOFT1, "the table to be cleared", new Phone.Condition() {
			public boolean holds() {
				return GameScreen2.scores[0] == 0;
			}
		});
		// After clearing, nameOffsets[10] is ten times the length of text chunk 37, the same value
		// StartTest expects right after loading.
		assertEquals(10 * GameCanvas.getTextChunk(37).length, GameScreen2.nameOffsets[10]);
	}

	@Test
	public void theTextAfterALevelUnlocksOnlyTheNextLevel() {
		// Confirming the text after level index 5 moves selectedLevel to 6 but leaves
		// unlockedLevel at 6, so the rebuilt list has seven entries.
		GameScreen2.unlockedLevel = 6;
		GameScreen2.selectedLevel = 5;
		Phone.enter(8);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(7);
		assertEquals(6, GameScreen2.selectedLevel);
		assertEquals("all seven levels stay unlocked, no more", 6, GameScreen2.unlockedLevel);
		GameScreen2.cachedItems[4] = null;
		Phone.enter(6);
		assertEquals(7, GameScreen2.menuLayouts[4][3]);
	}

	@Test
	public void nameEntryAfterTheLastLevelSavesTheName() {
		GameScreen2.selectedLevel = 6;
		// selectedLevel 6 makes the text screen lead to name entry in state 2, and 900 is the
		// score that must take rank 0.
		GameScreen2.statValues[6][1] = 900;
		Phone.enter(8);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(2);
		// This key sequence must leave a name of exactly two bytes, the first two of text chunk 4;
		// the right soft key then saves it and opens state 1.
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(1);
		byte[] caps = GameCanvas.getTextChunk(4);
		assertEquals(0, GameScreen2.newRank);
		assertEquals(900, GameScreen2.scores[0]);
		// nameOffsets[1] ends the first stored name in nameData, so the copy takes only the name
		// at rank 0.
		byte[] saved = new byte[GameScreen2.nameOffsets[1]];
		System.arraycopy(GameScreen2.nameData, 0, saved, 0, saved.length);
		assertArrayEquals(new byte[] { caps[0], caps[1] }, saved);
	}
}

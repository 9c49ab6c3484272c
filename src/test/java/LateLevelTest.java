/*
 * Plays the later levels by keys, passing 0-based indices 2, 3, 4 and 6 to Level.play, and tries
 * the cheat in level index 1. Level's reflective writes to MapScene fields skip the slow parts.
 * One MIDlet serves the whole class and is started once, so each test begins with Level.play,
 * which answers a dialog the previous test left open. Moving between maps ends by confirming a
 * dialog with the left soft key and waiting for state -3 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels 3 to 7, the end of the game and the in-game cheat, played by keys. */
public class LateLevelTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * Holding up five units past a door's x opens its dialog, whose text is 57 when the current
	 * map is 2 and 58 on any other map; confirming it changes maps.
	 */
	private static void walkIn(short[] door) {
		Level.moveTo(door[0] + 5, 100);
		Phone.holdUntilDialog(Phone.UP, MapScene.mapId == 2 ? 57 : 58);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
	}

	private static long elapsed() {
		return ((Long) Level.get("elapsedTime")).longValue();
	}

	@Test
	public void theHallsDoorsLeadToRoomsThatKeepTheirState() {
		Level.play(2);
		Vector doors = Level.objects(20);
		assertEquals(6, doors.size());
		for (int i = 0; i < 6; i++) {
			short[] door = (short[]) doors.elementAt(i);
			assertEquals(i + 1, door[19]);
			assertEquals("doors 1-5 are invisible", i == 5 ? 1 : 0, door[12]);
		}
		Level.player()[9] = Short.MAX_VALUE;
		walkIn((short[]) doors.elementAt(0));
		assertEquals(MapScene.slotMaps[1], MapScene.mapId);
		final short[] clock = (short[]) Level.objects(19).elementAt(0);
		long before = elapsed();
		Level.moveTo(clock[0], clock[1]);
		Phone.waitFor("the time pickup", new Phone.Condition() {
			public boolean holds() {
				return clock[13] == 1;
			}
		});
		// The pickup lowers elapsedTime, and frames keep running between the two reads, so the
		// check asks for a drop of more than 20000 ms rather than exactly 25000.
		assertTrue("the pickup gives 25 s", elapsed() < before - 20000);
		walkIn((short[]) Level.objects(20).elementAt(0));
		assertEquals(2, MapScene.mapId);
		// Vector equality compares elements with equals, which for short[] is identity, so this
		// passes only if the hall's door arrays themselves come back in the same order.
		assertEquals("the hall is as it was left", doors, Level.objects(20));
		walkIn((short[]) doors.elementAt(0));
		assertEquals("the room is as it was left", 1, ((short[]) Level.objects(19).elementAt(0))[13]);
		walkIn((short[]) Level.objects(20).elementAt(0));
		Level.moveTo(((short[]) doors.elementAt(5))[0] + 5, 100);
		Phone.holdUntilDialog(Phone.UP, 42);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		// With pickupCount forced to 5, the same up key at the sixth door opens dialog 38 instead
		// of 42.
		Level.set("pickupCount", new Short((short) 5));
		Phone.holdUntilDialog(Phone.UP, 38);
	}

	@Test
	public void survivalIsWonByFallingAfterTwoMinutes() {
		Level.play(3);
		Phone.waitFor("an enemy coming in at the right edge", new Phone.Condition() {
			public boolean holds() {
				Vector enemies = Level.enemies();
				return enemies.size() > 0 && ((short[]) enemies.elementAt(0))[10] == 6;
			}
		});
		Level.set("elapsedTime", new Long(60000));
		Level.player()[25] = 0;
		Phone.waitForDialog(52);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		// The same fall at 121000 ms instead of 60000 opens dialog 38 rather than 52, so the
		// result of health reaching zero depends on elapsedTime.
		Level.set("elapsedTime", new Long(121000));
		Level.player()[25] = 0;
		Phone.waitForDialog(38);
	}

	@Test
	public void theCellarKeyLeadsDownAndTheCellarsEdgeWins() {
		Level.play(4);
		Level.player()[9] = Short.MAX_VALUE;
		final short[] enemy = (short[]) Level.enemies().elementAt(0);
		Level.moveTo(enemy[0], enemy[1]);
		// Zero health fells the enemy, which drops a sprite with glyph 25; walking onto it raises
		// progressCount to 1.
		enemy[25] = 0;
		Phone.waitFor("a dropped key", new Phone.Condition() {
			public boolean holds() {
				return Level.objects(25).size() > 0;
			}
		});
		short[] key = (short[]) Level.objects(25).elementAt(0);
		Level.moveTo(key[0], key[1]);
		Phone.waitFor("the key to be taken", new Phone.Condition() {
			public boolean holds() {
				return MapScene.progressCount == 1;
			}
		});
		Level.moveTo(600, 134);
		Phone.holdUntilDialog(Phone.RIGHT, 67);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		assertEquals(7, MapScene.mapId);
		Level.player()[9] = Short.MAX_VALUE;
		Level.fellEnemies();
		Level.moveTo(440, 134);
		Phone.holdUntilDialog(Phone.RIGHT, 38);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(8);
		// textLayout's first entry tells which text the screen shows: 79 here, 76 after level
		// index 1 in LevelTest.
		assertEquals(79, GameScreen2Access.panel()[0]);
	}

	@Test
	public void theLastLevelEndsInTheNameEntryOrTheMenu() {
		Level.play(6);
		Level.player()[9] = Short.MAX_VALUE;
		Level.fellEnemies();
		Level.moveTo(760, 134);
		// Down and up are sent apart because this map goes straight to state 8 without a dialog,
		// so holdUntilDialog would never return.
		Phone.down(Phone.RIGHT);
		Phone.waitForState(8);
		Phone.up(Phone.RIGHT);
		assertEquals(81, GameScreen2Access.panel()[0]);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(2);
		for (int i = 0; i < 10; i++) {
			// With all ten scores at 30000, this run's score does not enter the table, so
			// confirming the text returns to state 0 instead of name entry in state 2.
			GameScreen2.scores[i] = 30000;
		}
		Phone.enter(8);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(0);
	}

	@Test
	public void theInGameCheatMakesThePlayerInvincible() {
		Level.play(1);
		// Typing these digits during play opens dialog 55; afterwards, standing ten units from an
		// enemy for 3 s must leave the player's health at 100.
		Phone.type("46667825");
		Phone.waitForDialog(55);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		short[] enemy = (short[]) Level.enemies().elementAt(0);
		Level.moveTo(enemy[0] - 10, enemy[1]);
		Phone.sleep(3000);
		assertEquals(100, Level.player()[25]);
	}
}

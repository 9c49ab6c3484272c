/*
 * Plays level indices 0 and 1 by key presses in one MIDlet started once for the class. It forces
 * MapScene fields through Level to reach cases quickly: zero health, a preset elapsedTime, or a
 * jump of the player with moveTo. Writes to several fields that must land in the same frame are
 * made under a lock on the GameCanvas instance. Each test starts with Level.play, which answers a
 * dialog left open by the test before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fighting, the HUD, the level dialogs, and levels 1 and 2, played by keys. */
public class LevelTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void aLevelStartsFromItsIntroAndScrollsWithThePlayer() {
		Level.play(1);
		assertEquals(1, MapScene.mapId);
		short[] player = Level.player();
		// The player's field 10 comes from levelSettings at 8 plus the level index, here 1.
		assertEquals(MapScene.levelSettings[8 + 1], player[10]);
		assertEquals(100, player[25]);
		final int x = player[0];
		player[9] = Short.MAX_VALUE;
		Phone.holdUntil(Phone.RIGHT, "the player to walk right", new Phone.Condition() {
			public boolean holds() {
				return Level.player()[0] > x + 50;
			}
		});
		assertTrue("the map scrolls", ((short[]) Level.get("scrollPos"))[0] > 0);
	}

	@Test
	public void hitsHurtKnockBackAndFellEnemies() {
		Level.play(0);
		final short[] rival = Level.rival();
		Phone.waitFor("the rival to come near", new Phone.Condition() {
			public boolean holds() {
				return Math.abs(rival[0] - Level.player()[0]) < 30;
			}
		});
		boolean numberShown = false, knocked = false;
		// Key 3 is held for about 300 ms per round, 60 polls of 5 ms each, with up to 20 rounds.
		// The damage number and the knock-back state last only a few frames, so they are polled
		// while the key is down; one check afterwards could miss them.
		for (int i = 0; i < 20 && !(numberShown && knocked); i++) {
			Phone.down('3');
			for (int t = 0; t < 60; t++) {
				numberShown |= ((Vector) Level.get("effects")).size() > 0;
				knocked |= rival[16] == 7;
				Phone.sleep(5);
			}
			Phone.up('3');
		}
		assertTrue("the rival was hit", rival[25] < 100);
		assertTrue("a damage number shows", numberShown);
		assertTrue("the rival is knocked back", knocked);
		Level.play(1);
		final short[] player = Level.player();
		// Level index 1 starts the player with 1 in field 23 and 3 in field 24; a special shot
		// fired by holding 5 lowers field 24 by one.
		assertEquals(1, player[23]);
		assertEquals(3, player[24]);
		Phone.holdUntil('5', "a special shot", new Phone.Condition() {
			public boolean holds() {
				return player[24] != 3;
			}
		});
		assertEquals("a special shot takes one round", 2, player[24]);
		Vector enemies = Level.enemies();
		final short[] enemy = (short[]) enemies.elementAt(0);
		// enemyCount is read before the enemy is felled so that the count can be checked to drop
		// by exactly one.
		short count = ((Short) Level.get("enemyCount")).shortValue();
		enemy[25] = 0;
		Phone.waitFor("the enemy to fall", new Phone.Condition() {
			public boolean holds() {
				return enemy[13] == 1;
			}
		});
		assertEquals(count - 1, ((Short) Level.get("enemyCount")).shortValue());
	}

	@Test
	public void pauseAsksBeforeLeavingTheLevel() {
		Level.play(1);
		Phone.press(Phone.SOFT2);
		Phone.waitForDialog(40);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(-3);
		// Showing another Displayable and then the canvas again makes the game open dialog 53 by
		// itself; confirming it returns to play.
		Midlet.display.setCurrent(new Form("other"));
		Phone.sleep(200);
		Midlet.display.setCurrent(GameCanvas.getInstance());
		Phone.waitForDialog(53);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		Phone.press(Phone.SOFT2);
		Phone.waitForDialog(40);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(0);
	}

	@Test
	public void aBeatenPlayerMayRetryOrLeave() {
		Level.play(1);
		Level.player()[25] = 0;
		Phone.waitForDialog(52);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		assertEquals(100, Level.player()[25]);
		assertEquals(1, MapScene.mapId);
		Level.player()[25] = 0;
		Phone.waitForDialog(52);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0);
	}

	@Test
	public void theDuelGoesInRoundsAndIsWonWithTheRivalUnderHalfHealth() {
		Level.play(0);
		// Setting elapsedTime to 30000 ms ends the first round with dialog 54, after which
		// progressCount is 1.
		Level.set("elapsedTime", new Long(30000));
		Phone.waitForDialog(54);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
		assertEquals(1, MapScene.progressCount);
		// Taking the canvas lock puts the three writes between the same two frames, so no frame
		// sees progressCount 3 with the old health values. The game then opens dialog 38.
		synchronized (GameCanvas.getInstance()) {
			MapScene.progressCount = 3;
			Level.rival()[25] = 30;
			Level.player()[25] = 0;
		}
		Phone.waitForDialog(38);
	}

	@Test
	public void winningStoresTheScoreAndOpensTheNextIntro() {
		Level.play(1);
		Level.player()[9] = Short.MAX_VALUE;
		Level.moveTo(550, 100);
		Phone.waitFor("the key to be taken", new Phone.Condition() {
			public boolean holds() {
				return MapScene.progressCount == 1;
			}
		});
		Phone.holdUntilDialog(Phone.RIGHT, 38);
		// The score is the sum of player fields 7 and 8, read while the dialog is up; after
		// confirming, it appears in statValues for row 1, the level index.
		short score = (short) (Level.player()[7] + Level.player()[8]);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(8);
		assertEquals(score, GameScreen2.statValues[1][0]);
		assertEquals(76, GameScreen2Access.panel()[0]);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(7);
		assertEquals(2, GameScreen2.selectedLevel);
		assertTrue(GameScreen2.unlockedLevel >= 2);
	}

	@Test
	public void levelTwoOpensItsExitOnlyWhenEveryEnemyIsBeaten() {
		Level.play(1);
		Level.player()[9] = Short.MAX_VALUE;
		Level.moveTo(600, 140);
		Phone.down(Phone.RIGHT);
		Phone.waitFor("the right edge", new Phone.Condition() {
			public boolean holds() {
				// The right edge is at 16 * 40 - 2 = 638 for the player's field 5. The 300 ms wait
				// then gives the game time to open a dialog, which must not happen while enemies
				// stand.
				return Level.player()[5] >= 16 * 40 - 2;
			}
		});
		Phone.sleep(300);
		assertNull("closed while enemies stand", GameCanvas.overlay);
		Level.fellEnemies();
		Level.moveTo(600, 140);
		Phone.waitForDialog(38);
		Phone.up(Phone.RIGHT);
	}
}

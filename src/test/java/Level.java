import java.lang.reflect.Field;
import java.util.Vector;

/** Starts levels from their intro, as the menus do, and reads MapScene's private fields. */
public class Level {

	/** Opens the intro of level n (0-based) and starts it with the left soft key. */
	public static void play(int n) {
		// a dialog left open by the level before is answered first, once
		if (GameCanvas.overlay != null && GameCanvas.menuState[4] != -1) {
			Phone.answer(Phone.SOFT1);
		}
		Phone.waitFor("the game to settle", Phone.SETTLED);
		GameScreen2.selectedLevel = (byte) n;
		GameScreen2.unlockedLevel = (byte) Math.max(GameScreen2.unlockedLevel, n);
		Phone.enter(7);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(-3);
	}

	public static short[] player() {
		return (short[]) get("player");
	}

	public static short[] rival() {
		return (short[]) get("rival");
	}

	/** The fighters of the level other than the player. */
	public static Vector enemies() {
		return sprites(0, -1);
	}

	/** The items or doors (glyph id) that the level holds, in the order of x. */
	public static Vector objects(int id) {
		return sprites(2, id);
	}

	private static Vector sprites(int type, int id) {
		Vector all = (Vector) get("sprites"), found = new Vector();
		for (int i = 0; i < all.size(); i++) {
			short[] sprite = (short[]) all.elementAt(i);
			if (sprite[14] == type && (id == -1 || sprite[10] == id)) {
				found.addElement(sprite);
			}
		}
		return found;
	}

	/** Walks up to each enemy of the level in turn and fells it. */
	public static void fellEnemies() {
		Vector enemies = enemies();
		for (int i = 0; i < enemies.size(); i++) {
			final short[] enemy = (short[]) enemies.elementAt(i);
			moveTo(enemy[0], enemy[1]);
			enemy[25] = 0;
			Phone.waitFor("the enemy to fall", new Phone.Condition() {
				public boolean holds() {
					return enemy[13] == 1;
				}
			});
		}
	}

	/** Moves the player to (x, y) between two frames, keeping the sprite list sorted by x as MapScene does. */
	public static void moveTo(int x, int y) {
		synchronized (GameCanvas.getInstance()) {
			short[] player = player();
			int dx = x - player[0], dy = y - player[1];
			player[0] += dx;
			player[3] += dx;
			player[5] += dx;
			player[1] += dy;
			player[4] += dy;
			player[6] += dy;
			Vector sprites = (Vector) get("sprites");
			sprites.removeElement(player);
			int index = 0;
			while (index < sprites.size() && ((short[]) sprites.elementAt(index))[0] <= x) {
				index++;
			}
			sprites.insertElementAt(player, index);
			for (int i = 0; i < sprites.size(); i++) {
				((short[]) sprites.elementAt(i))[38] = (short) i;
			}
		}
	}

	public static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field between two frames. */
	public static void set(String name, Object value) {
		synchronized (GameCanvas.getInstance()) {
			try {
				field(name).set(null, value);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Field field(String name) throws Exception {
		Field f = MapScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

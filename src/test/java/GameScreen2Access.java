import java.lang.reflect.Field;

/** Reads GameScreen2's private fields: the text panel and the layout of the screen. */
public class GameScreen2Access {
	public static int[] panel() {
		return (int[]) get("textLayout");
	}

	/** The rows that the high-score table shows. */
	public static int rows() {
		return ((short[]) get("layout"))[0];
	}

	private static Object get(String name) {
		try {
			Field f = GameScreen2.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

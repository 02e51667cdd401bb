/**
 * Console log of the game.
 */
public class DebugLog {

	/**
	 * Prints only when the condition is false; execution continues either way.
	 */
	public static void check(boolean condition, String message) {
		if (!condition) {
			System.out.println("CHECK FAILED: " + message);
		}
	}

	public static void debug(String message) {
		System.out.println("[debug] " + message);
	}

	public static void info(String message) {
		System.out.println("[info] " + message);
	}

	public static void trace(String message) {
		System.out.println("[trace] " + message);
	}

	/**
	 * Prints the exception's string form, then its stack trace.
	 */
	public static void error(Exception e) {
		System.out.println("[error] " + e);
		e.printStackTrace();
	}
}

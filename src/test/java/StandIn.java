import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the stand-in game server of stubs/ on the port musicgame.jad names, and keeps what it prints. */
public class StandIn {
	static Process process;
	static final List<String> printed = new CopyOnWriteArrayList<>();

	public static void start() throws Exception {
		// Error output is merged in, so a startup failure is also kept and ends the wait below.
		process = new ProcessBuilder("java", "stubs/MusicServer.java", "18080").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					printed.add(line);
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		Phone.waitFor("the stand-in", () -> !printed.isEmpty());
	}

	public static void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}

	/** The nth request for that page, once the stand-in has printed it. */
	public static String request(String page, int n) {
		// n counts from 0, so this waits for n + 1 matching lines.
		Phone.waitFor("the stand-in's line for " + page, () -> requests(page).size() > n);
		return requests(page).get(n);
	}

	/** The requests for that page, as the stand-in printed them. */
	public static List<String> requests(String page) {
		List<String> lines = new java.util.ArrayList<>();
		for (String line : printed) {
			// Prefix match: "music/" gathers every song file's lines.
			if (line.startsWith(page)) {
				lines.add(line);
			}
		}
		return lines;
	}
}

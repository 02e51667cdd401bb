/*
 * Checks the network jobs when no game server answers: the contest (item 1), the leaderboard (item
 * 2), the song download and the user info form. Each job must end on its own screen with
 * NetworkTask.resultCode 1, and right soft must lead back to the menu. The second test runs a
 * loopback HTTP server on port 18080 that answers every path with an HTML page. It checks that
 * each job asks the server twice before it fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** With no stand-in running, each network task ends on its failure screen and right soft returns to the menu. */
public class NetworkDownTest {

	@BeforeClass
	public static void launch() {
		Phone.launchToMenu();
	}

	/**
	 * Shared ending: waits for the given failure screen with result 1, then returns to the menu
	 * with right soft.
	 */
	static void failsThenBackToMenu(int screen) {
		Phone.waitFor("the failure screen", () -> MusicGameCanvas.state == screen && NetworkTask.resultCode == 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void eachTaskFails() throws Exception {
		Phone.choose(1);
		failsThenBackToMenu(47);
		// A failed contest must not leave the musicDJ record store open.
		assertFalse(Phone.storeOpen("musicDJ"));
		Phone.choose(2);
		failsThenBackToMenu(52);
		Phone.downloadFromTheSongList();
		failsThenBackToMenu(42);
		Phone.openUserForm();
		Phone.command("ok");
		failsThenBackToMenu(46);
		// Because fetching the id failed, userId stays null.
		assertEquals(null, MusicGameCanvas.userId);
	}

	@Test
	public void aReplyWithoutThePrefixIsAskedForOnceMoreThenFails() throws Exception {
		// a page such as a gateway's notice answers in place of the game server
		List<String> asked = new CopyOnWriteArrayList<>();
		// Bound to the loopback address only. Any path, including the game's request paths, gets
		// the same reply.
		HttpServer notice = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
		notice.createContext("/", exchange -> {
			// Collects the paths in a copy-on-write list, because the server's threads add to it
			// while the test thread reads it.
			asked.add(exchange.getRequestURI().getPath());
			byte[] page = "<html>notice</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		notice.start();
		try {
			Phone.choose(1);
			failsThenBackToMenu(47);
			Phone.downloadFromTheSongList();
			failsThenBackToMenu(42);
		} finally {
			notice.stop(0);
		}
		// Each path appears twice: one first request and one more after the reply without the
		// prefix, then the job fails.
		assertEquals(Arrays.asList("/musicmaster/getid.php", "/musicmaster/getid.php", "/musicmaster/liebiao.php",
				"/musicmaster/liebiao.php"), asked);
		assertEquals(null, MusicGameCanvas.userId);
	}
}

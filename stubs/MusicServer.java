/*
 * Stand-in for the game's web service, the musicmaster pages that NetworkTask calls.
 * It is not the real server: a plain replacement on 127.0.0.1 that keeps what it is sent
 * while it runs and prints each request it answers.
 *
 *   java stubs/MusicServer.java [port] [song folder]      (defaults: 18080, stubs/music)
 *
 * getid.php     a new user id: "mdr", 2 characters, a 7-digit id (12 bytes)
 * liebiao.php   the catalogue: "mdr", 2 characters, name*title*difficulty entries joined by '#', '#'
 * music/N.txt   the song file N.txt of the song folder, in the game's song format
 * jf.php        uid, fen, uname: "mdrufinputok" when fen is the best that uid has sent
 * userinfo.php  uid, cname, sex, old, city, qq, msn, mail: kept for that uid
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MusicServer {
	static final Map<String, Integer> bestScores = new HashMap<>();
	static final Map<String, Map<String, String>> users = new HashMap<>();
	static int lastId;
	static File songs;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		songs = new File(args.length > 1 ? args[1] : "stubs/music");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/musicmaster/", exchange -> {
			synchronized (MusicServer.class) {
				answer(exchange);
			}
		});
		server.start();
		System.out.println("stand-in game server on 127.0.0.1:" + port + ", songs in " + songs);
	}

	static void answer(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring("/musicmaster/".length());
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] reply;
		String said;
		if (page.equals("getid.php")) {
			said = "mdrid" + String.format("%07d", ++lastId);
			reply = said.getBytes(StandardCharsets.UTF_8);
		} else if (page.equals("liebiao.php")) {
			StringBuilder list = new StringBuilder();
			for (File song : songFiles()) {
				list.append(list.length() > 0 ? "#" : "").append(describe(song));
			}
			said = "mdrls" + list + "#";
			reply = said.getBytes(StandardCharsets.UTF_8);
		} else if (page.equals("jf.php")) {
			int score = Integer.parseInt(form.get("fen"));
			Integer best = bestScores.get(form.get("uid"));
			if (best == null || score >= best) {
				bestScores.put(form.get("uid"), score);
				said = "mdrufinputok";
			} else {
				said = "mdrufinputnotbest";
			}
			reply = said.getBytes(StandardCharsets.UTF_8);
		} else if (page.equals("userinfo.php")) {
			users.put(form.get("uid"), form);
			said = "mdrok";
			reply = said.getBytes(StandardCharsets.UTF_8);
		} else if (page.startsWith("music/") && Arrays.asList(songFiles()).contains(new File(songs, page.substring(6)))) {
			reply = Files.readAllBytes(new File(songs, page.substring(6)).toPath());
			said = reply.length + " bytes";
		} else {
			said = "not found";
			reply = new byte[0];
		}
		System.out.println(page + " " + form + " -> " + said);
		exchange.sendResponseHeaders(reply.length > 0 ? 200 : 404, reply.length > 0 ? reply.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static File[] songFiles() {
		File[] files = songs.listFiles((dir, name) -> name.endsWith(".txt"));
		Arrays.sort(files);
		return files;
	}

	/** name*title*difficulty, the title read from the song file, the difficulty from its notes a minute. */
	static String describe(File song) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(song))) {
			in.readUnsignedShort();
			String title = in.readUTF();
			int notes = in.readUnsignedShort() / 4;
			int last = 0;
			for (int i = 0; i < notes; i++) {
				last = in.readInt();
			}
			long perMinute = notes * 60L * 10000000L / Math.max(1, last);
			String name = song.getName().substring(0, song.getName().length() - 4);
			return name + "*" + title + "*" + Math.min(5, 1 + perMinute / 60);
		}
	}

	static Map<String, String> parse(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}

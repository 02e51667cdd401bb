/*
 * Starts the game: an optional Server-Host property points network tasks at that local server,
 * then the one game canvas is created, shown and started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas.
 */
public class AppContext extends MIDlet {

	public static AppContext midlet;
	public static MusicGameCanvas canvas;

	protected void startApp() {
		midlet = this;
		// the game server's address, e.g. "Server-Host: 127.0.0.1:8080"
		String host = getAppProperty("Server-Host");
		if (host != null) {
			NetworkTask.serverHost = host;
			NetworkTask.useLocalServer = true;
		}
		// startApp runs again on resume; the null check keeps the running canvas.
		if (canvas == null) {
			canvas = new MusicGameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}

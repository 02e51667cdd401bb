/*
 * Shows a centred logo on a white full-screen canvas until a deadline passes or a soft key is
 * pressed, then switches to the next canvas. start sets the deadline and launches a polling
 * thread; the thread and keyPressed both end through finish, which hands over the display once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The logo shown at start for a few seconds; a soft key skips it.
 */
public class SplashScreen extends Canvas implements Runnable {

	public static boolean running;

	private MIDlet midlet;
	private Canvas next;
	private int width;
	private int height;
	private int leftKey;
	private int rightKey;
	private long endTime;
	private Image logo;

	public SplashScreen(MIDlet midlet, Canvas next, int width, int height) {
		this.midlet = midlet;
		this.next = next;
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
		// A missing logo is ignored; paint then shows only white.
		try {
			logo = Image.createImage("/logo/splash.png");
		} catch (IOException e) {
		}
	}

	public void setSoftKeys(int left, int right) {
		leftKey = left;
		rightKey = right;
	}

	public void start(byte seconds) {
		// Example: seconds 3 gives a deadline 3000 ms from now.
		endTime = System.currentTimeMillis() + seconds * 1000L;
		running = true;
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	public void run() {
		// Polling every 50 ms lets a key press that clears running end the loop early.
		while (running && System.currentTimeMillis() < endTime) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		finish();
	}

	/**
	 * Synchronized with the running check, so the key handler and thread switch displays only
	 * once.
	 */
	private synchronized void finish() {
		if (running) {
			running = false;
			Display.getDisplay(midlet).setCurrent(next);
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == leftKey || keyCode == rightKey) {
			finish();
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		if (logo != null) {
			g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void dispose() {
		logo = null;
		midlet = null;
		next = null;
	}
}

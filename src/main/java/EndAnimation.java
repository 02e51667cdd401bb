import javax.microedition.lcdui.Graphics;

/**
 * The closing animation: the screen darkens from the top, a band a frame.
 */
public class EndAnimation {

	private int frame;

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, frame * 22);
	}

	/** True while frames remain. */
	public boolean advance() {
		return ++frame < 10;
	}

	public void release() {
		frame = 0;
	}
}

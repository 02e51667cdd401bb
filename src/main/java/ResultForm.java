import javax.microedition.lcdui.Graphics;

/**
 * The prompt between the title and the menu: 是否进入游戏？
 */
public class ResultForm {

	/** 6: enter the menu; -2: back to the title. */
	public static int selection;

	/** -1 starts the prompt; 16 answers 是, 64 answers 否. */
	public static int handleKey(int key) {
		if (key == 16) {
			selection = 6;
		} else if (key == 64) {
			selection = -2;
		}
		return selection;
	}

	public static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.drawString("是否进入游戏？", 88, 110, Graphics.HCENTER | Graphics.TOP);
		g.drawString("是", 0, 200, Graphics.LEFT | Graphics.TOP);
		g.drawString("否", 176, 200, Graphics.RIGHT | Graphics.TOP);
	}
}

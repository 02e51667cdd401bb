/*
 * Shows one of two menu texts, taken from MusicGameCanvas.menuDescriptions, on a form with a
 * single back command. Any command puts AppContext.canvas back on the display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 0: the player activities text; 1: the leaderboard text with the player's id.
 */
public class HelpForm extends Form implements CommandListener {
	public HelpForm(int type) {
		// Only type 0 picks the first title and text. Any other value shows the leaderboard title,
		// its text and the id line.
		super(type == 0 ? "玩家活动" : "达人榜");
		if (type == 0) {
			this.append(MusicGameCanvas.menuDescriptions[3]);
		} else {
			this.append(MusicGameCanvas.menuDescriptions[2]);
			// Drops the first five characters of userId. userId must be set and at least five
			// characters long, or substring throws.
			this.append("ID:" + MusicGameCanvas.userId.substring(5));
		}
		this.addCommand(new Command("back", Command.BACK, 0));
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Ignores which command came, so any command added later also returns to the game canvas.
		Display.getDisplay(AppContext.midlet).setCurrent(AppContext.canvas);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** With no stand-in running, each network task ends on its failure screen and right soft returns to the menu. */
public class NetworkDownTest {

	@BeforeClass
	public static void launch() {
		Phone.launchToMenu();
	}

	static void failsThenBackToMenu(int screen) {
		Phone.waitFor("the failure screen", () -> MusicGameCanvas.state == screen && NetworkTask.resultCode == 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void eachTaskFails() throws Exception {
		Phone.choose(1);
		failsThenBackToMenu(47);
		Phone.choose(2);
		failsThenBackToMenu(52);
		Phone.downloadFromTheSongList();
		failsThenBackToMenu(42);
		Phone.choose(5);
		Phone.waitFor("settings", () -> MusicGameCanvas.state == 18);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the form", () -> Phone.current() instanceof UserInfoForm);
		Phone.command("ok");
		failsThenBackToMenu(46);
		assertEquals(null, MusicGameCanvas.userId);
	}
}

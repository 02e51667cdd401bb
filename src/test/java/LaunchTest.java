/*
 * Drives the game in a headless emulator from launch to the main menu, then to the end of the
 * MIDlet. The tests share one running MIDlet, so the second test starts on the menu that the first
 * one leaves.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs test1 before test2, which relies on being on the menu (state 7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

	@Test
	public void test1LaunchGoesFromSplashToMenuThroughThePrompt() {
		Phone.launch();
		Phone.waitFor("the splash", () -> Phone.current() instanceof SplashScreen);
		assertTrue(SplashScreen.running);
		// Sent straight to the display's key handler, because the splash screen, not the game
		// canvas, is current.
		Phone.display().keyPressed(Phone.LEFT_SOFT);
		// State 51 while the splash has stopped marks the step between the splash and the title
		// (state 26).
		Phone.waitFor("the loading screen", () -> MusicGameCanvas.state == 51 && !SplashScreen.running);
		Phone.waitFor("the title", () -> MusicGameCanvas.state == 26);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the prompt", () -> MusicGameCanvas.state == 54);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the title after 否", () -> MusicGameCanvas.state == 26);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the prompt", () -> MusicGameCanvas.state == 54);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the menu after 是", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void test2ExitAsksThenShowsTheLastLogoAndEnds() {
		Phone.choose(8);
		Phone.waitFor("the exit dialog", () -> MusicGameCanvas.state == 99);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu after 否", () -> MusicGameCanvas.state == 7);
		Phone.choose(8);
		Phone.waitFor("the exit dialog", () -> MusicGameCanvas.state == 99);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the last logo", () -> MusicGameCanvas.state == 999);
		// When state 999 is reached, the canvas must hold a non-null exitImage to draw.
		assertNotNull(Phone.field(AppContext.canvas, "exitImage"));
		Phone.display().keyPressed(Phone.LEFT_SOFT);
		// The MIDlet counts as ended once the bridge no longer reports AppContext.midlet as the
		// current MIDlet.
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppContext.midlet);
	}
}

/*
 * Launches to the main menu once for the whole class, then checks the wheel, the music switch, the
 * volume screen and the two scrolling text screens. Each test steers by key presses and polls
 * static fields of MusicGameCanvas. Because each test ends back on the menu, the tests do not
 * depend on each other's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class MenuTest {

	@BeforeClass
	public static void launch() {
		Phone.launchToMenu();
	}

	/**
	 * Read by reflection each time, because the volume test expects the canvas to replace this
	 * player.
	 */
	private static Player player() {
		return (Player) Phone.field(AppContext.canvas, "player");
	}

	@Test
	public void wheelTurnsThroughAllItemsShowingEachDescription() {
		int first = MusicGameCanvas.selection;
		for (int i = 1; i <= 9; i++) {
			// Nine presses wrap once around the nine items: with first at 7, i = 2 gives (7 + 2) %
			// 9 = 0.
			final int item = (first + i) % 9;
			Phone.press(Phone.DOWN);
			Phone.waitFor("item " + item, () -> MusicGameCanvas.selection == item);
			assertEquals(MusicGameCanvas.menuDescriptions[item], MusicGameCanvas.marqueeText);
			// Waits for the wheel to stop before the next press, so each press moves exactly one
			// item.
			Phone.waitFor("the wheel to stop", () -> AppContext.canvas.menuIdle);
		}
		Phone.press(Phone.UP);
		// After nine downs the wheel is back on first, so one up lands on (first + 8) % 9, e.g. 8
		// when first is 0.
		final int previous = (first + 8) % 9;
		Phone.waitFor("the item before", () -> MusicGameCanvas.selection == previous);
		assertEquals(MusicGameCanvas.menuDescriptions[previous], MusicGameCanvas.marqueeText);
	}

	@Test
	public void musicTurnsOffAndOn() {
		assertEquals(Player.STARTED, player().getState());
		// Item 4 toggles the music: off closes the player, and FIRE on the same screen starts it
		// again.
		Phone.choose(4);
		Phone.waitFor("music off", () -> !MusicGameCanvas.musicEnabled);
		assertEquals(Player.CLOSED, player().getState());
		Phone.press(Phone.FIRE);
		Phone.waitFor("music on", () -> MusicGameCanvas.musicEnabled);
		assertEquals(Player.STARTED, player().getState());
	}

	@Test
	public void volumeChangesByTenWithinBoundsAndRestartsTheMusic() {
		Phone.choose(5);
		Phone.waitFor("settings", () -> MusicGameCanvas.state == 18);
		Phone.press(Phone.FIRE);
		Phone.waitFor("volume", () -> MusicGameCanvas.state == 45);
		int start = MusicGameCanvas.musicVolume;
		// Each left press lowers the volume by 10, as the next assertion checks.
		Phone.press(Phone.LEFT);
		assertEquals(start - 10, MusicGameCanvas.musicVolume);
		for (int i = 0; i < 11; i++) {
			Phone.press(Phone.LEFT);
		}
		// Twelve left presses in all take away 120, so the volume stops at 0 rather than going
		// negative.
		assertEquals(0, MusicGameCanvas.musicVolume);
		for (int i = 0; i < 11; i++) {
			Phone.press(Phone.RIGHT);
		}
		// Eleven right presses would give 110 from 0; the volume stops at 100.
		assertEquals(100, MusicGameCanvas.musicVolume);
		Phone.press(Phone.LEFT);
		Player before = player();
		// Leaving the volume screen makes a new player, started at the new volume of 90.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("settings", () -> MusicGameCanvas.state == 18);
		assertTrue(player() != before);
		assertEquals(Player.STARTED, player().getState());
		assertEquals(90, MusicGameCanvas.musicVolume);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void helpAndAboutScrollTheirTextAndGoBack() {
		for (int item = 6; item <= 7; item++) {
			Phone.choose(item);
			// Item 6 opens state 22 and item 7 opens state 6.
			final int screen = item == 6 ? 22 : 6;
			Phone.waitFor("the text screen", () -> MusicGameCanvas.state == screen);
			final int y = MusicGameCanvas.textY;
			// A falling textY means the text is moving up the screen.
			Phone.waitFor("the text to scroll", () -> MusicGameCanvas.textY < y);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
		}
	}
}

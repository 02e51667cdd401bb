/*
 * Runs the 天籁村 flow in name order on one running game: mode select, the song list, judging notes
 * in play, the end of a song and leaving the screen mid-song. test1 starts and ends on the menu.
 * The later tests start on the song list that the previous test left. Note state is read and
 * changed by reflection through Phone, and changes that must land between two frames run on the
 * game thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 天籁村: mode select, the song list, play and results, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final MusicGameCanvas game() {
		return AppContext.canvas;
	}

	@BeforeClass
	public static void launch() {
		Phone.launchToMenu();
	}

	/**
	 * Fetched again on each call, because play can replace the note arrays.
	 */
	static boolean[] active() {
		return (boolean[]) Phone.field(game(), "noteActive");
	}

	static short[] y() {
		return (short[]) Phone.field(game(), "noteY");
	}

	/**
	 * A sprite counts as shown when its slot is 0 or more and it is in the given state.
	 */
	static boolean spriteShown(int state) {
		for (int i = 0; i < MusicGameCanvas.sprites.length; i++) {
			Sprite s = MusicGameCanvas.sprites[i];
			if (s.slot >= 0 && s.state == state) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void test1ModeSelectSetsDrumModeAndGoesBack() {
		Phone.choose(0);
		Phone.waitFor("mode select", () -> MusicGameCanvas.state == 39);
		// Down moves to entry 1, and FIRE on that entry turns drumMode on.
		Phone.press(Phone.DOWN);
		assertEquals(1, MusicGameCanvas.selection);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		assertTrue(game().drumMode);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("mode select", () -> MusicGameCanvas.state == 39);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
		Phone.choose(0);
		Phone.waitFor("mode select", () -> MusicGameCanvas.state == 39);
		// Two ups from 0 stay at 0, so the list stops at its first entry.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, MusicGameCanvas.selection);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		assertFalse(game().drumMode);
	}

	@Test
	public void test2SongListScrollsThroughTheFourSongs() {
		// The four built-in songs plus the download entry.
		assertEquals(4 + 1, MusicGameCanvas.songTitles.length);
		assertEquals("圣火", MusicGameCanvas.songTitle);
		// Reading the song data must not leave the difficulty store open.
		assertFalse(Phone.storeOpen("musicDJDifficulty"));
		// Up at entry 0 does nothing.
		Phone.press(Phone.UP);
		assertEquals(0, MusicGameCanvas.selection);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the scroll to end", () -> !MusicGameCanvas.listScrolling);
		assertEquals(1, MusicGameCanvas.selection);
		assertEquals("奔跑", MusicGameCanvas.songTitle);
		assertTrue(MusicGameCanvas.titleScrolls);
		assertEquals("2. 奔跑", MusicGameCanvas.marqueeText);
		assertEquals("难度两星，节奏渐快，注意中间轨道。", MusicGameCanvas.hintText);
		assertEquals(2, MusicGameCanvas.songDifficulties[1]);
		final int hintX = MusicGameCanvas.hintX;
		final int disc = game().discFrame;
		// The hint text and the disc keep moving on their own while the list waits.
		Phone.waitFor("the hint to run", () -> MusicGameCanvas.hintX != hintX);
		Phone.waitFor("the disc to turn", () -> game().discFrame != disc);
		// down to the last entry, which downloads songs, and no further
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
			Phone.waitFor("the scroll to end", () -> !MusicGameCanvas.listScrolling);
		}
		assertEquals(4, MusicGameCanvas.selection);
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.UP);
			Phone.waitFor("the scroll to end", () -> !MusicGameCanvas.listScrolling);
		}
		assertEquals(0, MusicGameCanvas.selection);
	}

	@Test
	public void test3PlayJudgesNotesAndQuitsToResults() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		// The built-in song uses builtinTimings as its note times.
		assertArrayEquals((int[]) Phone.field(game(), "builtinTimings"), (int[]) Phone.field(game(), "noteTimes"));
		// the first note is due in the left lane (its time ends in 1) and falls
		Phone.waitFor("the first note", () -> active()[0]);
		final int top = y()[0];
		// A growing noteY means the note moves down toward the judge line.
		Phone.waitFor("the note to fall", () -> y()[0] > top);
		Phone.hitLeftNoteOnTheLine();
		// A hit makes the game show the judgement, then the hit effect (sprite state 22) and the
		// pad press (state 1).
		assertTrue(MusicGameCanvas.judgeShown);
		Phone.waitFor("the hit effect", () -> spriteShown(22));
		Phone.waitFor("the pad's press", () -> spriteShown(1));
		for (int i = 0; i < 4; i++) {
			Phone.hitLeftNoteOnTheLine();
		}
		assertEquals(1, game().combo);
		assertTrue(MusicGameCanvas.comboShown);
		// After five hits the score must reach 52.
		Phone.waitFor("the score", () -> MusicGameCanvas.score == 5 * 10 + 2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
	}

	@Test
	public void test4SongEndsEightSecondsAfterItsLastNote() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		// Converts the first note time to the units of songStartTime: divided by 10, minus
		// noteLeadTime, then divided by 1000.
		final long lastNote = (((int[]) Phone.field(game(), "noteTimes"))[0] / 10
				- (Long) Phone.field(game(), "noteLeadTime")) / 1000;
		Phone.onGameThread(() -> {
			// Leaves only the first note and moves noteIndex past it, so it becomes the last note
			// of the song.
			Phone.setField(game(), "noteTimes", new int[] { ((int[]) Phone.field(game(), "noteTimes"))[0] });
			Phone.setField(game(), "noteIndex", (short) 1);
			// the only note was due 6 s ago
			MusicGameCanvas.songStartTime = MusicGameCanvas.frameStartTime - lastNote - 6000;
		});
		// Six seconds after the last note, five frames go by and the song is still playing.
		final int frame = MusicGameCanvas.tick;
		Phone.waitFor("five frames", () -> MusicGameCanvas.tick > frame + 5);
		assertEquals(10, MusicGameCanvas.state);
		// Another 2.5 s, 8.5 s in all, is enough for the game to end the song and show the
		// results.
		MusicGameCanvas.songStartTime -= 2500;
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
	}

	@Test
	public void test5LeavingTheScreenWhilePlayingEndsInResults() {
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		// Putting another screen on the display during play ends the song in the results (state
		// 34).
		Display.getDisplay(AppContext.midlet).setCurrent(new Form("call"));
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		// The canvas is shown again so that the keys reach the results screen.
		Display.getDisplay(AppContext.midlet).setCurrent(game());
		Phone.waitFor("the canvas", () -> Phone.current() == game());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
	}
}

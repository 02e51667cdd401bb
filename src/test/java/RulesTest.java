/*
 * Checks the scoring and note rules of MusicGameCanvas, the sprite link and frame loading, and the
 * bundled songs, on a second canvas built beside the running game. Each test runs its steps
 * through Phone.onGameThread and reaches private fields and methods by name through Phone.field,
 * Phone.setField and Phone.invoke. Every test shares the one canvas and the game's static fields,
 * and test order is not fixed, so tests either set the counters they assert or compare against
 * values read first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, checked on a canvas of their own while the game waits on its menu,
 * each step between two of the game's frames.
 */
public class RulesTest {
	static MusicGameCanvas canvas;

	@BeforeClass
	public static void launch() {
		// The game must reach its menu before a second canvas is built, so this canvas is the only
		// one being played.
		Phone.launchToMenu();
		Phone.onGameThread(() -> {
			canvas = new MusicGameCanvas();
			MusicGameCanvas.resetGame();
			Phone.invoke(canvas, "initGame");
		});
	}

	/**
	 * Puts note k on screen at height y and makes it hittable, so any test can place a note
	 * without waiting for the song clock.
	 */
	static void note(int k, int y) {
		((boolean[]) Phone.field(canvas, "noteActive"))[k] = true;
		((boolean[]) Phone.field(canvas, "noteHittable"))[k] = true;
		((short[]) Phone.field(canvas, "noteY"))[k] = (short) y;
	}

	/**
	 * Placing the note again before each judgement lets one slot be judged many times in a row.
	 */
	static int judge(int k, int y) {
		note(k, y);
		return (Integer) Phone.invoke(canvas, "judgeHit", k);
	}

	@Test
	public void judgeZonesRoundTheLine() {
		Phone.onGameThread(() -> {
			// Heights step by five around 177, the centre of the best zone (2); 172 and 182 are
			// good (1), 167 and 187 are off (-2), 162 and 192 score 0.
			int[] ys = { 162, 167, 172, 177, 182, 187, 192 };
			int[] zones = { 0, -2, 1, 2, 1, -2, 0 };
			for (int i = 0; i < ys.length; i++) {
				assertEquals("y " + ys[i], zones[i], judge(0, ys[i]));
			}
			// a note judged off the mark is not judged again
			judge(0, 167);
			// The slot is not placed again here, so the -1 comes from the off-mark judgement
			// having used up the note.
			assertEquals(-1, Phone.invoke(canvas, "judgeHit", 0));
		});
	}

	@Test
	public void eachLaneCountsItsJudgement() {
		Phone.onGameThread(() -> {
			// hitStats carries over from other tests, so the counts are compared with a copy taken
			// first.
			int[] before = canvas.hitStats.clone();
			// the best zone counts in hitStats[0] (ten points), the good zone in hitStats[1] (five)
			note(3, 177);
			Phone.invoke(canvas, "hitLeftLane");
			assertEquals(before[0] + 1, canvas.hitStats[0]);
			note(16, 172);
			Phone.invoke(canvas, "hitMiddleLane");
			assertEquals(before[1] + 1, canvas.hitStats[1]);
			// 187 is the off zone, which hitStats[2] counts.
			note(31, 187);
			Phone.invoke(canvas, "hitRightLane");
			assertEquals(before[2] + 1, canvas.hitStats[2]);
			boolean[] active = (boolean[]) Phone.field(canvas, "noteActive");
			assertFalse(active[3] || active[16] || active[31]);
		});
	}

	@Test
	public void aNoteThatFallsPastIsAMiss() {
		Phone.onGameThread(() -> {
			MusicGameCanvas.streak = 3;
			canvas.combo = 2;
			int misses = canvas.hitStats[3];
			// Each moveNote lowers the note by 5, so 187 becomes 192 and stays live, and the next
			// move drops it as a miss.
			note(5, 187);
			Phone.invoke(canvas, "moveNote", 5);
			assertEquals(192, ((short[]) Phone.field(canvas, "noteY"))[5]);
			assertEquals(misses, canvas.hitStats[3]);
			Phone.invoke(canvas, "moveNote", 5);
			assertFalse(((boolean[]) Phone.field(canvas, "noteActive"))[5]);
			assertEquals(misses + 1, canvas.hitStats[3]);
			assertEquals(0, MusicGameCanvas.streak);
			assertEquals(0, canvas.combo);
		});
	}

	@Test
	public void aStreakOfFiveStartsTheComboAndAnOffHitEndsIt() {
		Phone.onGameThread(() -> {
			MusicGameCanvas.streak = 0;
			canvas.combo = 0;
			canvas.hitStats[4] = 0;
			// Four best hits raise the streak to four with no combo yet; the fifth hit of any
			// scoring zone starts it.
			for (int i = 1; i <= 4; i++) {
				judge(0, 177);
			}
			assertEquals(0, canvas.combo);
			judge(0, 182);
			assertEquals(1, canvas.combo);
			judge(0, 177);
			assertEquals(2, canvas.combo);
			// hitStats[4] keeps the highest combo reached, so it stays 2 after the combo is reset.
			assertEquals(2, canvas.hitStats[4]);
			judge(0, 167);
			assertEquals(0, MusicGameCanvas.streak);
			assertEquals(0, canvas.combo);
			assertEquals(2, canvas.hitStats[4]);
		});
	}

	@Test
	public void scoreWeighsEachJudgementAndTheCombo() {
		Phone.onGameThread(() -> {
			canvas.hitStats[0] = 1;
			canvas.hitStats[1] = 2;
			canvas.hitStats[2] = 3;
			canvas.hitStats[3] = 4;
			canvas.combo = 4;
			canvas.drawScore();
			// 3 right-zone counts at 1, 2 good at 5, 1 best at 10 and a combo of 4 at 2 give 31;
			// the 4 misses add nothing.
			assertEquals(3 + 2 * 5 + 1 * 10 + 4 * 2, MusicGameCanvas.score);
		});
	}

	@Test
	public void drumModeTakesOnlyNotesInTheBestZone() {
		Phone.onGameThread(() -> {
			int best = canvas.hitStats[0];
			note(7, 172);
			canvas.checkLeftHold();
			assertEquals(best, canvas.hitStats[0]);
			note(7, 177);
			canvas.checkLeftHold();
			assertEquals(best + 1, canvas.hitStats[0]);
			assertFalse(((boolean[]) Phone.field(canvas, "noteActive"))[7]);
		});
	}

	@Test
	public void aHeldSpriteKeepsItsFramesAndALinkBeginsTheLinkSlotOnce() {
		Phone.onGameThread(() -> {
			Sprite held = Sprite.create(0, 22, 0, 0, false);
			int shell = held.slot;
			held.lockCount = 1;
			// A sprite with a lock on it refuses release and keeps its frames.
			assertFalse(held.release());
			assertNotNull(held.frames);
			held.lockCount = 0;
			MusicGameCanvas.releaseSprite(shell);
			// links that lead back to the first
			MusicGameCanvas.linkIndices = new short[] { 1, 0 };
			MusicGameCanvas.linkSlot = shell;
			Sprite actor = new Sprite();
			assertTrue(actor.begin(7, 0));
			assertEquals(0, actor.index);
			assertEquals(7, actor.slot);
			assertEquals(1, MusicGameCanvas.sprites[shell].index);
			// Freeing the link slot by hand keeps later tests from finding it in use.
			MusicGameCanvas.sprites[shell].slot = -1;
		});
	}

	@Test
	public void aNoteTimesLastDigitIsItsLaneAndAKeyInThatFrameIsRead() {
		Phone.onGameThread(() -> {
			java.util.Arrays.fill((boolean[]) Phone.field(canvas, "noteActive"), false);
			// The last digit of each time picks the lane: 2 middle, 3 right, 1 left, each note
			// taking that lane's next cursor slot.
			Phone.setField(canvas, "noteTimes", new int[] { 10000002, 10000003, 10000001 });
			Phone.setField(canvas, "noteIndex", (short) 0);
			Phone.setField(canvas, "middleCursor", (short) 15);
			Phone.setField(canvas, "rightCursor", (short) 30);
			Phone.setField(canvas, "leftCursor", (short) 0);
			MusicGameCanvas.songStartTime = MusicGameCanvas.frameStartTime - 10000;
			int best = canvas.hitStats[0];
			note(5, 177);
			// 1, the left lane's key, pressed in the frame that brings the first note
			MusicGameCanvas.pressedKeys = 32;
			for (int i = 0; i < 3; i++) {
				Phone.invoke(canvas, "updateNotes");
				MusicGameCanvas.pressedKeys = 0;
			}
			assertEquals(best + 1, canvas.hitStats[0]);
			boolean[] active = (boolean[]) Phone.field(canvas, "noteActive");
			short[] x = (short[]) Phone.field(canvas, "noteX");
			assertTrue(active[15] && active[30] && active[0]);
			assertEquals(canvas.laneX[1], x[15]);
			assertEquals(canvas.laneX[2], x[30]);
			assertEquals(canvas.laneX[0], x[0]);
		});
	}

	@Test
	public void aStateMayHoldMoreThan127Frames() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeInt(0);
		out.writeByte(1);
		// 200 is above a signed byte's 127, so it must be read unsigned; 400 bytes follow for its
		// frames.
		out.writeByte(200);
		out.write(new byte[400]);
		Sprite2 frames = new Sprite2();
		frames.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), 0);
		assertEquals(200, frames.frameCounts[0]);
		assertEquals(400, frames.frameData[0].length);
	}

	@Test
	public void songFilesHoldTitleNotesAndMusic() {
		String[] tables = { "builtinTimings", "alternateTimings", "extraTimings", "bonusTimings" };
		String[] names = { "圣火", "奔跑", "五环", "凯旋" };
		Phone.onGameThread(() -> {
			MusicGameCanvas.loadSongTitles();
			for (int id = 0; id < 4; id++) {
				canvas.startSong(id);
				assertArrayEquals(tables[id], (int[]) Phone.field(canvas, tables[id]), (int[]) Phone.field(canvas, "noteTimes"));
				assertEquals(names[id], MusicGameCanvas.marqueeText);
				Player player = (Player) Phone.field(canvas, "player");
				assertEquals(Player.STARTED, player.getState());
				// Closing each player keeps the four songs from playing at once.
				player.close();
				String title = MusicGameCanvas.songTitles[id];
				MusicGameCanvas.selectSong(id);
				assertEquals(names[id], MusicGameCanvas.songTitle);
				// The hint is the title text after its '&', with the final character dropped.
				assertEquals(title.substring(title.indexOf('&') + 1, title.length() - 1), MusicGameCanvas.hintText);
			}
		});
	}
}

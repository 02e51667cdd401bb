/*
 * Runs the network jobs against the StandIn server in name order, with state carried from one test
 * to the next. test1 fetches and keeps the user id. test4 downloads a song and test5 deletes it.
 * test6 stops StandIn to make an upload fail. Each test starts where the previous one left the
 * game: on the menu, or on the song list for test5 and test6. StandIn.request gives a line that
 * describes a request the server received, with its parameters and reply, so the tests compare the
 * exact text that was sent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The network jobs against the stand-in of stubs/, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

	@BeforeClass
	public static void launch() throws Exception {
		// StandIn must be listening before launch, so the first jobs can reach it.
		StandIn.start();
		Phone.launchToMenu();
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIn.stop();
	}

	/** The user id stays in the last 12 bytes of the first record. */
	static void assertIdKept() throws Exception {
		// Opened with createIfNecessary false, so the store must already exist. Record 1 is the
		// first record in the store.
		RecordStore store = RecordStore.openRecordStore("musicDJ", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Decoded with the platform's default charset. userId must be 12 characters long for this
		// to match.
		assertEquals(MusicGameCanvas.userId, new String(record, record.length - 12, 12));
	}

	/**
	 * Starts the selected song (state 10), optionally scores one hit, and quits to the results
	 * (state 34). It then goes to the upload prompt (48) and sends the score with right soft.
	 */
	static void playAndUpload(boolean hit) {
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		if (hit) {
			Phone.hitLeftNoteOnTheLine();
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the upload prompt", () -> MusicGameCanvas.state == 48);
		Phone.press(Phone.RIGHT_SOFT);
		// && binds tighter than ||. The wait ends on the upload screen once the result is no
		// longer -1, or when the game is already back on the song list.
		Phone.waitFor("the upload's end", () -> MusicGameCanvas.state == 49 && NetworkTask.resultCode != -1 || MusicGameCanvas.state == 38);
	}

	@Test
	public void test1ContestKeepsTheIdAndUploadsOnlyTheBestScore() throws Exception {
		Phone.choose(1);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		// Entering the contest triggers exactly one id request.
		StandIn.request("getid.php", 0);
		assertEquals(1, StandIn.requests("getid.php").size());
		assertIdKept();
		// The uid sent to the server is userId without its first five characters.
		String uid = MusicGameCanvas.userId.substring(5);

		playAndUpload(true);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		// One hit gives fen=1000. An ok reply returns the game to the song list.
		assertEquals("jf.php {uid=" + uid + ", fen=1000, uname=小明} -> mdrufinputok", StandIn.request("jf.php", 0));

		playAndUpload(false);
		// Without a hit, fen=0 gets the not-best reply, and the game stays on the upload screen.
		assertEquals("jf.php {uid=" + uid + ", fen=0, uname=小明} -> mdrufinputnotbest", StandIn.request("jf.php", 1));
		final int frame = MusicGameCanvas.tick;
		// Gives the game a few frames to turn the reply into networkMessage.
		Phone.waitFor("some frames", () -> MusicGameCanvas.tick > frame + 3);
		assertEquals("不是本月个人|最好成绩无法|进入排行榜", MusicGameCanvas.networkMessage);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
		// Leaving for the menu empties the message.
		assertEquals("", MusicGameCanvas.networkMessage);

		Phone.choose(1);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		// The count is still 1, so the stored id is reused rather than fetched again.
		assertEquals(1, StandIn.requests("getid.php").size());
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the upload prompt", () -> MusicGameCanvas.state == 48);
		// Left soft declines the upload, so no third jf.php request is sent.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		assertEquals(2, StandIn.requests("jf.php").size());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void test2LeaderboardAndActivitiesShowTheirTexts() throws Exception {
		Phone.choose(2);
		// Item 2 shows HelpForm with two items: the leaderboard text at 0 and the id line at 1.
		Phone.waitFor("the leaderboard", () -> Phone.current() instanceof HelpForm);
		Form board = (Form) Phone.current();
		assertEquals(MusicGameCanvas.menuDescriptions[2], ((StringItem) board.get(0)).getText());
		assertEquals("ID:" + MusicGameCanvas.userId.substring(5), ((StringItem) board.get(1)).getText());
		Phone.command("back");
		Phone.waitFor("the game", () -> Phone.current() == AppContext.canvas);
		Phone.choose(3);
		Phone.waitFor("player activities", () -> Phone.current() instanceof HelpForm);
		assertEquals(MusicGameCanvas.menuDescriptions[3], ((StringItem) ((Form) Phone.current()).get(0)).getText());
		Phone.command("back");
		Phone.waitFor("the game", () -> Phone.current() == AppContext.canvas && MusicGameCanvas.state == 7);
	}

	@Test
	public void test3UserSettingsSendWhatIsTyped() throws Exception {
		Phone.openUserForm();
		Form form = (Form) Phone.current();
		((TextField) form.get(3)).setString("");
		Phone.command("ok");
		Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
		Phone.waitFor("the form again", () -> Phone.current() == form);
		assertEquals(0, StandIn.requests("userinfo.php").size());
		// Indexed like the form's items. The null entry skips item 1, the sex choice group, which
		// is set on its own below.
		String[] typed = { "阿强", null, "30", "上海", "123456", "a@msn.example", "b+game@mail.example" };
		for (int i = 0; i < typed.length; i++) {
			if (typed[i] != null) {
				((TextField) form.get(i)).setString(typed[i]);
			}
		}
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		Phone.command("ok");
		Phone.waitFor("the info sent", () -> MusicGameCanvas.state == 46 && NetworkTask.resultCode == 0);
		assertEquals("userinfo.php {uid=" + MusicGameCanvas.userId.substring(5)
				+ ", cname=阿强, sex=1, old=30, city=上海, qq=123456, msn=a@msn.example, mail=b+game@mail.example} -> mdrok",
				StandIn.request("userinfo.php", 0));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
		// the form opens again on what was sent
		Phone.openUserForm();
		ChoiceGroup sex = (ChoiceGroup) ((Form) Phone.current()).get(1);
		assertEquals(1, sex.getSelectedIndex());
		sex.setSelectedIndex(0, true);
		Phone.command("ok");
		assertTrue(StandIn.request("userinfo.php", 1).contains(", cname=阿强, sex=2, old=30,"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	@Test
	public void test4DownloadSavesASongThatPlays() throws Exception {
		Phone.downloadFromTheSongList();
		// State 40 is the catalogue, whose entries land in songTitles.
		Phone.waitFor("the catalogue", () -> MusicGameCanvas.state == 40);
		assertArrayEquals(new String[] { "晨光&网络新歌：节奏明快的晨间小曲。~", "飞跃&网络新歌：音符密集，考验手速。~" },
				MusicGameCanvas.songTitles);
		// Right soft downloads the selected entry, which is the first one.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the download", () -> MusicGameCanvas.state == 41 && NetworkTask.resultCode == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		// Four built-in songs, one downloaded song and the download entry make 6.
		assertEquals(4 + 1 + 1, MusicGameCanvas.songTitles.length);
		assertEquals("晨光&网络新歌：节奏明快的晨间小曲。~", MusicGameCanvas.songTitles[4]);
		assertEquals(2, MusicGameCanvas.songDifficulties[4]);
		// Saving the song must leave the id at the end of record 1.
		assertIdKept();
		Phone.listTo(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> MusicGameCanvas.state == 10);
		// The downloaded song's 40 note times replace the built-in ones.
		int[] notes = (int[]) Phone.field(AppContext.canvas, "noteTimes");
		assertEquals(40, notes.length);
		assertEquals(40000001, notes[0]);
		Phone.waitFor("its first note", () -> ((boolean[]) Phone.field(AppContext.canvas, "noteActive"))[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("results", () -> MusicGameCanvas.state == 34);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
	}

	static void deleteAt(int index) {
		Phone.listTo(index);
		// The '3' key on a song list opens the delete prompt (state 50). Right soft there
		// confirms.
		Phone.press('3');
		Phone.waitFor("the delete prompt", () -> MusicGameCanvas.state == 50);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
	}

	@Test
	public void test5DeleteRemovesOnlyADownloadedSong() throws Exception {
		// Deleting built-in entry 0 leaves the count at 6.
		deleteAt(0);
		assertEquals(6, MusicGameCanvas.songTitles.length);
		// a second download, then both deleted, the earlier first: each takes its own difficulty along
		Phone.listTo(5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the catalogue", () -> MusicGameCanvas.state == 40);
		Phone.listTo(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the download", () -> MusicGameCanvas.state == 41 && NetworkTask.resultCode == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		// The new song joins at index 5 with difficulty 4, after the first download's 2.
		assertArrayEquals(new byte[] { 1, 2, 1, 2, 2, 4 }, MusicGameCanvas.songDifficulties);
		deleteAt(4);
		// After the first delete at 4, the later song moves up to index 4, so the same index
		// deletes it too.
		deleteAt(4);
		assertEquals(5, MusicGameCanvas.songTitles.length);
		assertArrayEquals(new byte[] { 1, 2, 1, 2 }, MusicGameCanvas.songDifficulties);
		RecordStore store = RecordStore.openRecordStore("musicDJ", false);
		// Once both downloads are gone, the first three bytes of record 1 are zero.
		assertEquals(0, store.getRecord(1)[0]);
		assertEquals(0, store.getRecord(1)[1]);
		assertEquals(0, store.getRecord(1)[2]);
		store.closeRecordStore();
		assertIdKept();
	}

	@Test
	public void test6UploadEndsOnItsFailureScreenWhenTheStandInStops() throws Exception {
		// The test starts on the song list that test5 left. Left soft leads through mode select
		// (39) to the menu.
		StandIn.stop();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("mode select", () -> MusicGameCanvas.state == 39);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
		Phone.choose(1);
		Phone.waitFor("the song list", () -> MusicGameCanvas.state == 38);
		playAndUpload(false);
		// With StandIn stopped, the upload ends on its own screen (49) with result 1.
		assertEquals(49, MusicGameCanvas.state);
		assertEquals(1, NetworkTask.resultCode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}
}

/*
 * Runs a MIDP rhythm game on one full-screen canvas. A worker thread started by startGame repaints
 * at most once every 80 ms. Each paint call reads one buffered key snapshot, draws the frame for
 * the current integer state, and makes that state's transitions through setScreen. Most data is
 * static and shared across screens: loaded images, a pool of twenty sprite shells linked into
 * active and free lists, the song list built from bundled resources and the record store, and the
 * per-frame key edge sets. During play, decoded note times spawn notes into three lane ring
 * buffers; the notes fall five pixels per frame and are judged by their distance from the judge
 * line, which feeds the hit counters, the combo and the score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class MusicGameCanvas extends Canvas implements Runnable {

	/**
	 * Created on the first frame of state 0 and dropped once the splash reports it has stopped
	 * running.
	 */
	public SplashScreen splash;

	private Image exitImage;
	/**
	 * Bits of number keys 1, 3, 7 and 9 under the bit layout documented on keyToMask.
	 */
	public final int[] keyMasks = { 32, 128, 2048, 8192 };

	public static final String lockNames[] = { "racoon" };
	/**
	 * When true, drawText and drawTextLine use system fonts instead of the glyph files; callers
	 * set it just around a drawText call and clear it afterwards.
	 */
	public static boolean inFontMode;

	public static byte[][] songBytes = new byte[1][];

	/**
	 * releaseSprite appends an entry here for sprite types whose attribute has bit 0x80: the actor
	 * id shifted left by 8, with eventTag in the low byte; eventCount is the next free index.
	 */
	public static int eventLog[] = new int[100];
	public static int eventCount;
	public static final String[] screenPaths = new String[] { "/t12", "/t11", "/t22",
			"/t21", "/t31", "/t32", "/wl" };
	public static final byte[] gridSpans = new byte[] { 0, 0, 0, 2, 1, 1, 1, 2, 0, 2 };
	public static final String[] gliPaths = new String[] { "/if" };
	/**
	 * Filled one entry per loading frame by loadGli; index 0 becomes the image source of uiSprite.
	 */
	public static GliFile[] gliFiles = new GliFile[1];
	public static Image[] tileImages = new Image[1];
	/**
	 * The two glyph fonts drawText chooses from in non-font mode: index 0 when bold is requested,
	 * index 1 otherwise.
	 */
	public static GliFile[] glyphFiles = new GliFile[2];
	/**
	 * One Sprite2 per type read from the "/a" resource; a type whose flag byte has bit 0x80 shares
	 * the object of an earlier type.
	 */
	public static Sprite2[] spriteTypes;
	public static byte[] scratchBytes;
	public static int[] scratchInts;
	public static int spriteTypeCount;

	/** Sprite 池。 */
	public static Sprite[] sprites;
	/** Sprite 活动链。 */
	public static short[] nextActive;
	/** Sprite 活动链。 */
	public static short[] prevActive;
	/** This stores the head of the active list. */
	public static int activeHead;
	/** This stores the head of the free list. */
	public static int freeHead;
	/** Sprite sort list. */
	public static short[] sortNext;
	/** 遍历列表。 */
	public static int iterNext;
	/**
	 * Id given to a shell that is activated without an actor id; it starts at minus the shell
	 * index minus 64 and drops by 64 on each release, so shell 3 gives -67 and then -131, and
	 * because indices stay below 64 no two shells or uses share an id.
	 */
	public static int[] baseIds;
	/**
	 * Count of shells on the active list, raised in activateShell and lowered in releaseSprite.
	 */
	public static int activeCount;

	public static int spriteCount = 3;
	public static boolean ready = true;
	public static boolean resetPending;
	public static int[] rawEvents = new int[1000];
	public static int pendingOp;
	public static int lastOp;
	public static int opCountA;
	public static Sprite actorA;
	public static boolean actorSelected;
	public static int focusIndex;
	public static int focusTarget;
	public static int slotA;
	public static int slotB;
	/**
	 * resetBounds sets the maxima to 0 and the minima to Integer.MAX_VALUE, so the first real
	 * coordinate replaces both.
	 */
	public static int boundsMaxX;
	public static int boundsMinX;
	public static int boundsMaxY;
	public static int boundsMinY;
	public static int sessionCounter;
	public static int sessionTimer;
	public static int sessionFlags;
	public static int sessionValue;
	public static short[] slotValues = new short[4];
	public static int highlightStart;
	public static int highlightEnd;
	public static boolean spareFlag = false;
	public static boolean reserveFlag = false;
	public static int actorCount;
	public static int[] cacheIds;
	public static int loadArgument;
	public static int lowBitsMask = 31;
	public static short[] actorShellIds;
	public static int linkSlot;
	public static short[] linkIndices;
	public static short[] spriteFlags;
	public static int activeLink = -1;
	public static int frameCount;
	public static boolean layoutDirty = false;
	public static int pendingIndex = -1;
	public static boolean enabledByDefault = true;
	public static boolean vendorMatched;
	public static boolean exiting;
	/**
	 * Created when a network screen is entered; the static NetworkTask.resultCode is what
	 * drawNetworkStatus and handleNetworkResult poll each frame.
	 */
	public static NetworkTask networkTask;
	/**
	 * Set at the start of every frame by run; updateNotes measures song time from it, so note
	 * spawning advances in whole frames.
	 */
	public static long frameStartTime;
	public static boolean visibleByDefault = true;
	/**
	 * Shared Sprite2 that draws digits, the disc and the result labels; initUiSprite sets it at
	 * the end of loading, so no drawing through it works before then.
	 */
	public static Sprite2 uiSprite;
	/**
	 * True while judgeSprite holds a live shell, which showJudgement must release before creating
	 * the next one.
	 */
	public static boolean judgeShown;

	public Sprite judgeSprite;

	public final int laneStartX = 47;

	public final int laneStep = 55;

	/**
	 * Holds a combo label plus up to three digit sprites; comboSpriteCount says how many of these
	 * entries are live.
	 */
	public static Sprite[] comboSprites = new Sprite[4];

	public static boolean comboShown;

	public int comboSpriteCount;

	public final int laneSpacing = 47;

	public final int padTop = 90;

	public final int padHeight = 110;

	public final int padMargin = 10;

	/**
	 * Recomputed every play frame by drawScore and shown with two zeros appended.
	 */
	public static int score;

	public final int scoreX = 70;

	public final int scoreY = 198;

	public final int noteMargin = 16;

	public static int loadProgress = 0;
	/**
	 * Screen id that paint switches on; change it through setScreen, which also resets the
	 * per-screen counters.
	 */
	public static int state;
	public static int previousState;
	/**
	 * Frames spent in the current state; paint raises it only on frames without a state change and
	 * stops at maxTick.
	 */
	public static int tick = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int lineGap = 12;
	/**
	 * The first Graphics passed to paint, kept for the static drawing helpers; startMarquee and
	 * startHintScroll also use it, so they need at least one paint to have happened.
	 */
	public static Graphics gc;
	public static int fontHeight;
	/**
	 * During play the background and the music box image are drawn only while this is set;
	 * drawMusicBox clears it and setScreen(10) sets it again.
	 */
	public static boolean backgroundDirty = true;

	public final int maxTick = 268435455;

	/**
	 * Y of the first song row; it is negative, so the top row starts partly above the black bar
	 * that drawSongList paints over the list.
	 */
	public final int listTop = -5;

	public int listY;
	public int listX;
	public int listIndex;
	public int listRemaining;
	public int listDrawn;
	public int listRowHeight;
	public static int animFrame = 0;
	/**
	 * Indices into uiImages for the spinner, running 3, 2, 1, 0, 1, 2 so the animation swings back
	 * and forth.
	 */
	public byte[] loadingFrames = { 3, 2, 1, 0, 1, 2 };

	public final int[] scrollDownFrames = new int[] { 56, 57, 58, 59, 60 };
	public final int[] scrollUpFrames = new int[] { 60, 61, 62, 63, 56 };
	public int[] scrollFrames;
	public int scrollFrameIndex = 0;
	public final int rowsBelow = 4;

	/**
	 * The list starts this many rows above the selection, which puts the selected song in the
	 * fifth of the nine rows.
	 */
	public final int rowsAbove = 4;

	public final int[] discFrames = new int[] { 49, 50, 51, 52 };
	public int discFrame;

	/**
	 * One scrolling text line that moves 4 px left per frame inside the clip from marqueeLeft to
	 * marqueeRight and restarts at marqueeRight once it has fully passed the left edge.
	 */
	public static String marqueeText;
	public static int marqueeX;
	public static int marqueeY;
	public static int marqueeWidth;
	public static int marqueeRight;
	public static int marqueeLeft;

	/**
	 * Same scrolling scheme as the marquee, for the hint line at the top of the song list.
	 */
	public static int hintX;
	public static int hintY;
	public static int hintWidth;
	public static int hintRight;
	public static int hintLeft;

	/**
	 * Loaded by loadGameImages and set back to null by loadMenuImages.
	 */
	public Image[] laneHighlights = new Image[3];
	public static Image[] uiImages = new Image[10];
	/**
	 * A file that fails to load leaves its entry null; only index 2 is drawn, with a black fill
	 * used when it is absent.
	 */
	public static Image[] backgrounds = new Image[8];
	public Image[] noteImages = new Image[3];
	public static Image[] listImages = new Image[4];
	public static Image[] menuImages = new Image[15];
	public static Image[] titleImages = new Image[13];
	public static Image[] netImages = new Image[3];

	public Image anyKeyImage;
	public static Image backImage;
	public static Image selectImage;
	public static Image quitImage;
	public Image logoImage;
	public Image boxImage;
	public Image gameImage;
	public Image titleImage;

	/**
	 * Current step in menuAnimFrames while the wheel turns; menuIdle is true when no turn is
	 * running.
	 */
	public int menuAnimStep;

	public final int menuCenterY = 140;

	public final int[] menuAnimFrames = new int[] { 0, 4, 1, 4, 0 };

	public boolean menuIdle = true;
	/**
	 * 1 after moving down the menu and 2 after moving up; drawMenuItems uses it to shift the items
	 * half a row at animation step 2.
	 */
	public static int menuDirection;
	public final int[] menuOffsets = new int[] { 94, 130, 153, 177, 200 };

	/**
	 * Lines are separated by '|' because drawScrollingText splits on that character; an empty
	 * segment between two bars gives a blank line.
	 */
	public String aboutText = "音乐达人-奥运版||版本号:1.0.0||开发商|示例游戏工作室||发行商|示例发行公司||(c)Example Studio||更多精彩请访问|www.game.example||如果有建议请致电||000-00000000";
	public String helpText = "       \u7b80\u4ecb      |  \u97f3\u4e50\u8fbe\u4eba\u5965\u8fd0\u7248|\u662f\u4e00\u6b3e\u4ee5\u5965\u8fd0\u97f3\u4e50|\u4e3a\u80cc\u666f\u7684\u97f3\u4e50\u7c7b\u6e38|\u620f\uff0c\u8be5\u6e38\u620f\u64cd\u4f5c\u7b80|\u5355\uff0c\u52a8\u611f\u5341\u8db3\u3002\u6709|\u4e30\u5bcc\u7684\u7f51\u7edc\u529f\u80fd\uff0c|\u8fd8\u53ef\u4ee5\u5728\u7ebf\u66f4\u65b0\u97f3|\u4e50\uff0c\u4e50\u8da3\u65e0\u7a77\uff0c\u73a9|\u6cd5\u65e0\u9650\u3002        ||    \u57fa\u672c\u64cd\u4f5c   |a.\u63a7\u5236\u6570\u5b57\u952e\u4f4d1 |2\u30013\u70b9\u51fb\u4e0b\u843d\u7684\u97f3|\u4e50\u540e\uff0c\u7cfb\u7edf\u6839\u636e\u70b9|\u51fb\u7684\u51c6\u786e\u7a0b\u5ea6\u7ed9\u51fa|\u5bf9\u5e94\u7684\u5206\u6570\u3002    ||b.\u6e38\u620f\u4e2d\u53ef\u4ee5\u901a\u8fc7|\u79fb\u52a8\u7f51\u7edc\u4e0b\u8f7d\u60a8\u559c|\u6b22\u7684\u6b4c\u66f2\u8fdb\u884c\u6e38\u620f|\uff0c\u7f51\u7edc\u4e2d\u7684\u6b4c\u66f2\u5b9a|\u671f\u66f4\u65b0\u3002        ||c.\u60a8\u53ef\u4ee5\u5728\u201c\u6295\u540d|\u72b6\u201d\u4e2d\u4e0a\u4f20\u6210\u7ee9\u5230|\u670d\u52a1\u5668\u3002        ";

	/**
	 * Y of the first line of scrolling text, lowered by textScrollSpeed every frame; textLastY is
	 * the y of the last line drawn and decides when the scroll restarts.
	 */
	public static int textY = 190;
	public static int textScrollSpeed = 2;
	public static int textLastY = 190;
	public static GliFile glyphFont;
	public static int textNextIndex;
	public static int fontPage;
	public static int textWidth;
	public static int glyphCount;

	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font currentFont;
	/**
	 * glyphIndices holds the glyph frame of each character of one line, indexed from the line
	 * start, while glyphForced is indexed by position in the whole text.
	 */
	public static short[] glyphIndices = new short[300];
	public static boolean[] glyphForced = new boolean[300];
	public static int textStyle = 0;
	public static boolean textLocked = false;

	public static final byte[] pulseFrames = { 30, 32 };
	public static final byte[] blinkFrames = { 31, 33, 31, 33, 31, 33, 31, 33, 31, 33, 31, 33,
			31, 33 };
	public static final byte[] flashFrames = { 31, 35, 31, 35, 31, 35, 31, 35, 31, 35, 31, 35,
			31, 35 };
	/**
	 * Image index in menuImages for each main menu entry, in selection order; menuDescriptions
	 * follows the same order, and entry 4 shows menuImages[14] instead when music is off.
	 */
	public static int[] menuIconFrames = { 5, 6, 7, 8, 13, 9, 10, 11, 12 };
	public static String[] menuDescriptions = {
			"\u201c\u5929\u7c41\u6751\u201d\u7ed5\u6881\u7684\u65cb\u5f8b\u5c06\u4e0e\u60a8\u4e92\u52a8\u6307\u95f4\u3002\u97f3\u4e50\u662f\u5fc3\u7075\u7684\u8bed\u8a00\uff0c\u8ddf\u7740\u611f\u89c9\u4e00\u8d77\u821e\u52a8\u5427~\u5bf9\u4e86\uff0c\u8fd9\u91cc\u8fd8\u6709\u97f3\u4e50\u76d2\uff0c\u5f00\u7740\u5b83\uff0c\u653e\u98de\u5fc3\u60c5^^",
			"\uff0809\u5e745\u6708\u5f00\u653e\uff09\u201c\u6295\u540d\u72b6\u201d\u97f3\u4e50\u7684\u79c0\u573a\u3001\u8fbe\u4eba\u7684\u64c2\u53f0\u3002\u5728\u8fd9\u91cc\uff0c\u60a8\u5c06\u8131\u9896\u800c\u51fa\uff0c\u4e07\u4eba\u656c\u4ef0\uff01",
			"\uff0809\u5e745\u6708\u5f00\u653e\uff09\u201c\u8fbe\u4eba\u699c\u201d\u4e00\u5c06\u529f\u6210\u4e07\u9aa8\u67af\uff0c\u53ea\u6709\u97f3\u4e50\u4e2d\u7684\u8d85\u7ea7\u8fbe\u4eba\uff0c\u624d\u80fd\u5578\u50b2\u6b64\u699c\u3002",
			"\uff0809\u5e745\u6708\u5f00\u653e\uff09\u201c\u73a9\u5bb6\u6d3b\u52a8\u201d\u4ea4\u6d41\u3001\u5956\u54c1\u9881\u53d1\u3001\u4fe1\u606f\u516c\u5e03\u7684\u793e\u533a\u5e73\u53f0\u3002",
			"\u4e0d\u5f00\u97f3\u4e50\u4e5f\u80fd\u8fbe\u4eba\uff1f",
			"\u97f3\u4e50\u58f0\u97f3\u7684\u5927\u5c0f\u53ef\u4ee5\u81ea\u7531\u8c03\u8282\uff0c\u5e76\u4e14\u53ef\u4ee5\u5c06\u60a8\u586b\u5199\u7684\u4e2a\u4eba\u4fe1\u606f\u4e0a\u4f20\uff0c\u548c\u5176\u4ed6\u73a9\u5bb6\u8fdb\u884c\u4ea4\u6d41\u3002",
			"\u8be6\u7ec6\u7684\u4ecb\u7ecd\u6e38\u620f\u64cd\u4f5c\u65b9\u6cd5\u3002",
			"\u6e38\u620f\u7684\u5f00\u53d1\u5546\u4fe1\u606f\u5728\u6b64\u53ef\u4ee5\u770b\u5230\u5475\u3002",
			"\u5f00\u7740\u97f3\u4e50\u76d2\u5427\uff0c\u8fd8\u80fd\u653e\u677e\u5fc3\u60c5" };

	public static final int[] directionFrames = new int[] { 8, 4, 5, 9 };

	/**
	 * Only its length is read: it is the option count of the two-entry settings and mode screens.
	 */
	public static final int[] settingsOptions = new int[] { 0, 1 };

	/**
	 * Highlighted index on the current screen; setScreen resets it to 0, except on the main menu,
	 * where it restores menuSelection.
	 */
	public static int selection;
	public static int deleteIndex;
	/**
	 * Selection before the current list scroll; drawListScroll lays out the rows from it while the
	 * animation runs.
	 */
	public static int previousSelection;
	public static boolean musicEnabled = true;
	public static boolean listScrolling = false;
	public static int listScrollStep = 0;
	public static boolean scrollingDown = false;
	public static int[] resultStats = new int[7];
	/**
	 * Set when the song list is reached from menu entry 1, so that the left soft key there returns
	 * to the main menu instead of to mode selection.
	 */
	public static boolean returnToMenu;
	/**
	 * Set from menu entry 1; it makes the results screen lead to the upload prompt instead of back
	 * to the song list.
	 */
	public static boolean uploadMode;
	/**
	 * Last activated main menu entry, restored by setScreen when returning to the menu.
	 */
	public static int menuSelection = 0;

	public static final byte[] waveFrames = new byte[] { 23, 24, 25, 26, 27, 26, 25,
			24, 25, 26, 27, 26, 25, 24 };

	public static final byte[] bounceFrames = new byte[] { 19, 20, 21, 22, 21, 20 };

	public static int noteCounter = 0;
	public static boolean effectsOn = false;
	public static boolean effectsReady = true;
	public static int effectCounter = 0;

	/**
	 * Key bit sets computed per frame by updateKeys: held now, newly pressed, newly released, and
	 * the same press repeated within four frames.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int doubleTapKeys;
	public static int lastPressKeys;
	public static int tapTimer;
	/**
	 * Live key bits, changed only by the key callbacks; pollKey falls back to it when the queue is
	 * empty.
	 */
	public static int keyState;
	/**
	 * Ring of key-state snapshots passed from the key callbacks to the frame loop; head equal to
	 * tail means empty, and one slot always stays free, so it holds at most five snapshots.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;

	public static byte[] stepLengths = new byte[] { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
	public static int eventTag;
	public static byte[] spriteTypeFlags;
	public static int pendingSlot = -1;
	public static int pendingTrack = -1;
	public static DataInputStream resourceStream;
	public static Random random = new Random();

	/**
	 * Id of the looping menu track; stopMusic sets it to -1, so the next playMusic call creates a
	 * new player.
	 */
	public int currentMusicId = -1;

	private Player introPlayer = null;

	public static String midiPath = "/bg.mid";

	/**
	 * Kept from 0 to 100 in steps of 10 and passed to VolumeControl.setLevel, which uses the same
	 * 0 to 100 range.
	 */
	public static int musicVolume = 50;
	public static boolean musicPaused = false;
	/**
	 * Copy of record 1 of the song store: byte 0 counts the stored songs, bytes 1 to 30 mark the
	 * slots in use, and the song in slot n is record n+1.
	 */
	public static byte[] recordFlags = new byte[43];
	public VolumeControl volumeControl;

	// 音乐数据
	public static String[] songTitles;
	/**
	 * The non-zero bytes of difficultyRecord, in order; drawSongList indexes it by song position.
	 */
	public static byte songDifficulties[];
	/**
	 * Text after '&' in the selected title, scrolled by drawHint; an empty string turns the hint
	 * line off.
	 */
	public static String hintText = "";
	/**
	 * True when the selected title is long enough that selectSong started a marquee for it instead
	 * of drawing it still.
	 */
	public static boolean titleScrolls;
	public static String songTitle;

	public int[] builtinTimings = new int[] { 78809571, 84523861, 93095302, 95952442, 101666731, 107381021, 124523891,
			127381041, 130238182, 138809621, 141666761, 144523912, 153095341, 167381072, 170238213, 173095362,
			175952501, 184523941, 187381083, 193095371, 198809663, 215952531, 218809683, 221666821, 230238263,
			233095402, 238809691, 244523983, 261666852, 264524001, 267381143, 275952581, 278809723, 284524012,
			290238302, 310238321, 313095461, 318809751, 321666902, 330238332, 335952621, 338809773, 344524063,
			347381202, 358809782, 361666931, 364524073, 367381223, 370238362, 375952651, 381666942, 398809813,
			401666963, 404524102, 413095543, 415952681, 421666972, 427381263, 444524131, 447381282, 450238421,
			458809862, 461667003, 467381292, 473095581, 495952741, 498809893, 501667032, 507381323, 510238472,
			513095613, 515952761, 518809901, 527381341, 530238481, 541667062, 547381351, 553095642, 558809933,
			564524221, 598690912, 604405201, 612976641, 615833783, 624405221, 627262362, 630119513, 632976651,
			647262382, 650119523, 655833811, 658690962, 664405251, 672976682, 690119553, 695833841, 704405282,
			707262421, 718691001, 721548153, 724405291, 738691023, 741548161, 747262453, 750119601, 758691032,
			764405321, 781548191, 784405342, 787262483, 795833922, 798691063, 804405352, 810119642, 827262512,
			830119663, 832976801, 841548243, 844405382, 850119673, 855833961, 872976832, 875833983, 878691121,
			887262563, 890119702, 892976851, 901548283, 915834011, 918691152, 921548303, 924405441, 932976882,
			935834022, 941548313, 947262602, 964405472, 967262621, 970119763, 978691202, 981548343, 987262631,
			992976922, 1010119793, 1015834081, 1024405522, 1027262663, 1032976951, 1038691243, 1058691262,
			1061548401, 1067262693, 1070119842, 1078691271, 1084405562, 1090119853, 1092977002, 1107262723,
			1110119871, 1112977012, 1115834163, 1118691303, 1124405592 };
	private final int[] alternateTimings = new int[] { 45975601, 52941602, 64087201, 75232803, 85681801, 96827402,
			106579801, 127477801, 149072403, 159521402, 169273801, 179722802, 190868403, 200620802, 208980001,
			214552802, 225001801, 227788202, 236844003, 242416803, 251472602, 257742001, 266797801, 269584203,
			282819603, 291178802, 307897201, 311380203, 319739402, 324615603, 333671403, 339940082, 342726003,
			349690801, 353869682, 360834483, 365013362, 369888723, 372674643, 397051441, 421428241, 424214162,
			427696563, 433964883, 442322642, 452073361, 454859283, 463913522, 472271281, 477146643, 493165681,
			498041043, 505005842, 507791763, 514756561, 521024882, 527293201, 539133361, 541222802, 545401683,
			550973523, 555152402, 560724243, 583708081, 588583442, 591369363, 596941202, 600423603, 608084881,
			610870802, 617139122, 619925043, 628979281, 631765202, 638033523, 642212402, 659624402, 662410323,
			670768082, 674250483, 680518801, 686090642, 691662483, 694448402, 704895601, 706985042, 711163923,
			714646323, 717432242, 720914643, 727879441, 736933681, 741809043, 745291442, 748773843, 752952720 };
	private final int[] extraTimings = new int[] { 106483203, 109966202, 119718603, 123201601, 132954003, 136437002,
			142706401, 159424801, 163604402, 167087401, 171267002, 174053403, 177536402, 183805803, 186592202,
			190771803, 210973201, 214456202, 217939203, 221422203, 228388202, 231174603, 234657602, 238140601,
			240927001, 245106602, 251376001, 264611401, 268094402, 270880803, 275060403, 281329802, 284116203,
			287599203, 291778801, 294565202, 298048203, 318249601, 321036002, 323822403, 328002003, 334271402,
			337754163, 341933043, 344718962, 347504883, 351683761, 357952082, 371881681, 374667602, 378150003,
			381632403, 387900722, 390686643, 396258483, 399044401, 404616242, 411581043, 415063441, 428296563,
			431082482, 440833203, 445012081, 454066323, 457548722, 463817041, 480532563, 484014962, 487497361,
			491676242, 494462163, 498641042, 504909362, 507695283, 511177681, 534858003, 537643922, 546698163,
			550877041, 559234803, 563413682, 569682001, 587790483, 590576402, 594058801, 597541202, 601023603,
			604506002, 610774322, 614256723, 617739121, 636640561, 640819442, 644301843, 647784243, 653356082,
			656838483, 660320883, 664499761, 667285682, 670768083, 676339921, 690269521, 693751922, 697234323,
			700716723, 706288562, 709074483, 712556883, 716735761, 719521682, 723700563, 744594961, 747380882,
			750863283, 754345683, 759917522, 763399923, 767578803, 770364721, 773847122, 776633041, 783597843,
			797527441, 801009842, 803795763, 807974643, 813546482, 816332403, 819814803, 824690161, 829565522,
			836530323, 840012721 };
	private final int[] bonusTimings = new int[] { 20201401, 43189201, 66873601, 91951201, 103793401, 108669602,
			114939001, 120511803, 126781201, 132354002, 136533601, 144892801, 151858801, 157431602, 163701003,
			174846602, 180419401, 199924201, 204800402, 211766403, 216642602, 222912001, 229181402, 235450803,
			241023601, 247293001, 252865802, 260528403, 271674003, 277246801, 283999202, 286785601, 295358402,
			298841403, 308593801, 319739402, 332974802, 335761201, 339243602, 343422483, 346904881, 355262641,
			367102802, 371978163, 382425361, 392176082, 404712721, 413766963, 418642322, 429089521, 434661362,
			440233203, 457645201, 469485362, 475057203, 495951602, 498041041, 501523443, 506398802, 507791761,
			511970643, 518238962, 519631921, 524507282, 527293203, 530079122, 531472083, 534954481, 541919282,
			543312241, 547491123, 553759442, 555152401, 559331283, 565599602, 567689041, 571867923, 577439762,
			583011601, 589279922, 595548241, 602513042, 608781363, 614353202, 620621521, 626193362, 632461681,
			638730001, 644301843, 650570161, 656142002, 663106801, 668678643, 674250482, 679822321, 686090641,
			692358962, 695144883, 699323762, 702109683, 704199123, 709770961, 716039282, 757131601, 782204881,
			805500000 };

	/**
	 * Microseconds between spawning a note and its time in the song data, set by initGame.
	 */
	private long noteLeadTime;

	/**
	 * Holds either the menu music or the current song; stopMusic, hideNotify and the end of a song
	 * close it.
	 */
	private Player player;

	public static boolean firstRun = true;
	public static long startTime = 0L;

	public boolean beatVisible = true;

	/**
	 * Wall-clock milliseconds when the song player started; note times are measured from here.
	 */
	public static long songStartTime = 0L;

	/**
	 * Judgement windows around judgeLineY, set by initGame; every bound is exclusive.
	 */
	private short perfectMin;
	private short perfectMax;
	private short goodMin;
	private short goodMax;
	private short hitMin;
	private short hitMax;
	/**
	 * Next entry of noteTimes to spawn; at the end of a song it equals the number of notes
	 * spawned, which drawResults uses as its percentage base.
	 */
	private short noteIndex;
	/**
	 * Timing table of the current song: each value divided by 10 is a time in microseconds, and
	 * its last decimal digit picks the lane.
	 */
	private int[] noteTimes;

	/**
	 * When true, notes inside the perfect window are scored each frame without a key press.
	 */
	public boolean drumMode;

	// 音符表：0-14 为左轨，15-29 为中轨，30-44 为右轨
	private short[] noteX = new short[45];
	/**
	 * Per-slot note state; noteHittable is cleared once a note has been judged, so it cannot score
	 * twice.
	 */
	private short[] noteY = new short[45];
	private boolean[] noteActive = new boolean[45];
	private boolean[] noteHittable = new boolean[45];
	private short[] noteFrames = new short[45];

	/**
	 * Next slot each lane writes to; each lane cycles through its own range of the 45 slots.
	 */
	private short leftCursor = 0;

	private short middleCursor = 15;

	private short rightCursor = 30;

	// 下落点
	public final short[] laneX = new short[] { 7, 34, 61 };

	/**
	 * X of the hit effect sprite for each lane.
	 */
	public final short[] hitEffectX = new short[] { 20, 49, 76 };

	/**
	 * Y where a note scores perfect; spawned at 22 and falling 5 px per frame, a note reaches it
	 * after 31 frames.
	 */
	public final int judgeLineY = 177;

	/**
	 * Set by the first perfect, good or poor judgement after initGame clears it.
	 */
	public boolean hitRegistered;

	/**
	 * Pixels a note falls each frame.
	 */
	private short fallSpeed = 5;

	/**
	 * Half width of the perfect window; the good and hit windows are two and three times as wide.
	 */
	public int judgeRange = 5;

	/**
	 * An active note that reaches this y is counted as missed.
	 */
	public final int missY = 192;

	public int lastLane = -1;
	public int lastResult = -1;

	public final int statCount = 5;

	/**
	 * Counters: [0] perfect, [1] good, [2] poor, [3] missed, and [4] the best combo reached.
	 */
	public int hitStats[] = new int[statCount];

	/**
	 * Consecutive scored notes; a poor hit or a miss resets it.
	 */
	public static int streak;

	/**
	 * Counts up only from the fifth note of a streak, so five perfects in a row give a combo of 1.
	 */
	public int combo;

	/**
	 * Read as downloadList[selection * 3] when a download starts, so each listed song takes three
	 * entries.
	 */
	public static String[] downloadList;
	public static String statusMessage;
	public static boolean networkBusy;
	public static String userName = "小明";
	public static String userGender = "男";
	public static String userAge = "26";
	public static String userCity = "北京";
	public static String userQQ = "1234567890";
	public static String userMSN = "1234567890@mail.example";
	public static String userEmail = "1234567890@mail.example";
	public static String networkMessage = "";
	public static String userId;
	public static boolean needUserId;
	/**
	 * List position chosen for a download; saveSong reads that song's difficulty from
	 * songDifficulties at this index.
	 */
	public static int downloadIndex;
	/**
	 * Record 1 of the difficulty store: bytes 0 to 3 hold the four bundled songs and byte 3+n
	 * holds the song in stored slot n.
	 */
	public static byte difficultyRecord[] = new byte[34];

	/**
	 * While endAnimationActive is set, paint draws only this animation and skips all state
	 * handling.
	 */
	public EndAnimation endAnimation;
	public boolean endAnimationActive = false;
	public int endAnimationFrame = 0;
	public boolean endAnimationPaused = false;
	public String endMessage = null;

	/**
	 * vendorMatched is set when the MIDlet-Vendor property contains a fixed substring; state 0
	 * makes the first frames show the splash.
	 */
	public MusicGameCanvas() {
		String appProperty = AppContext.midlet.getAppProperty("MIDlet-Vendor");
		vendorMatched = appProperty != null && appProperty.indexOf("sammy") >= 0;
		state = 0;
		setFullScreenMode(true);
	}

	public static void initShells() {
		// Allocates the twenty shells and their link arrays; this must run before resetShells,
		// which only relinks existing shells.
		sprites = new Sprite[20];
		nextActive = new short[20];
		prevActive = new short[20];
		sortNext = new short[20];
		baseIds = new int[20];
		for (int i = 0; i < 20; i++)
			sprites[i] = new Sprite();
	}

	private static void resetShells() {
		// Rebuilds both lists: every shell free and chained 0 to 19, the active list empty, and
		// each anonymous id restarted at minus the index minus 64.
		activeCount = 0;
		for (int i = 0; i < 20; i++) {
			nextActive[i] = (short) (i + 1);
			prevActive[i] = (short) (i - 1);
			sprites[i].slot = -1;
			// Drops the shell's link to its frame image data before the shell resets itself.
			if (sprites[i].frames != null && sprites[i].frames.gliFile != null) {
				sprites[i].frames.gliFile = null;
			}
			sprites[i].reset();
			baseIds[i] = -i - 64;
		}
		// Closes both ends of the free chain, so shell 0 has no predecessor and shell 19 no
		// successor.
		prevActive[0] = -1;
		nextActive[19] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Activate a shell.
	 */
	public static Sprite activateShell(int actorID, boolean bExclusive) {
		// Takes the head of the free list and returns null when none is left; the DebugLog checks
		// report an empty pool or an already active actor before that.
		short shellID;
		DebugLog.check(freeHead >= 0, "No available actor shells!");
		DebugLog.check(actorID < 0 || actorShellIds[actorID] < 0, "actor #" + actorID
				+ " has been already activated.");
		shellID = (short) freeHead;
		if (shellID < 0)
			return null;
		// A non-negative actor id is refused when the call is not exclusive and the actor already
		// holds a shell or isActorBlocked reports it; otherwise the shell's begin must succeed
		// before anything is linked.
		if (!(actorID >= 0 && !bExclusive
				&& (actorShellIds[actorID] >= 0 || isActorBlocked(actorID, 8)))
				&& sprites[shellID].begin(shellID, actorID)) {
			if (actorID >= 0)
				actorShellIds[actorID] = shellID;
			else
				actorID = sprites[shellID].index = baseIds[shellID];
			// Pops the shell off the free list and pushes it on the front of the active list, so
			// updateSprites visits the newest shell first.
			freeHead = nextActive[shellID];
			if (freeHead >= 0)
				prevActive[freeHead] = -1;
			nextActive[shellID] = (short) activeHead;
			if (activeHead >= 0)
				prevActive[activeHead] = shellID;
			activeHead = shellID;
			activeCount++;
			DebugLog.debug(" ++ _active_actors_count "
					+ activeCount
					+ " : actorID = "
					+ actorID
					+ " : shellID = "
					+ shellID
					+ ", pos = ("
					+ (sprites[shellID].posX >> 8)
					+ ", "
					+ (sprites[shellID].posY >> 8)
					+ ")"
					+ ", class = "
					+ ((actorID < 0) ? ("unknown now") : (" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ]("
							+ sprites[shellID].kind
							+ ")")));
			// Only shells bound to a real actor get an immediate tick.
			if (actorID >= 0)
				sprites[shellID].tick(actorID);
			return sprites[shellID];
		}
		return null;
	}

	public static Sprite releaseSprite(int shellID) {
		try {
			// When the shell refuses release, the lists stay untouched and null comes back; any
			// exception during the unlink also returns null.
			if (!sprites[shellID].release())
				return null;
			int actorID = sprites[shellID].index;
			// For example, actor 5 with eventTag 2 logs 5 << 8 | 2 = 1282.
			if ((Sprite2.typeAttrs[sprites[shellID].attr] & 0x80) != 0) {
				eventLog[eventCount] = actorID << 8;
				eventLog[eventCount] |= eventTag;
				eventCount++;
			}

			// An actor loses its shell mapping; an anonymous shell moves its next id down by 64,
			// so a later use of this shell gets a new id.
			if (actorID >= 0)
				actorShellIds[actorID] = -1;
			else
				baseIds[shellID] -= 64;
			// Unlinks the shell from the doubly linked active list; a shell without a predecessor
			// was the head.
			if (prevActive[shellID] >= 0)
				nextActive[prevActive[shellID]] = nextActive[shellID];
			else
				activeHead = nextActive[shellID];
			if (nextActive[shellID] >= 0)
				prevActive[nextActive[shellID]] = prevActive[shellID];
			// Pushes the shell on the front of the free list, so activateShell reuses it first.
			prevActive[shellID] = -1;
			nextActive[shellID] = (short) freeHead;
			if (freeHead >= 0)
				prevActive[freeHead] = (short) shellID;
			freeHead = shellID;
			activeCount--;
			DebugLog.debug(" -- _active_actors_count "
					+ activeCount
					+ " : actorID = "
					+ actorID
					+ " : shellID = "
					+ shellID
					+ ", pos = ("
					+ (sprites[shellID].posX >> 8)
					+ ", "
					+ (sprites[shellID].posY >> 8)
					+ ")"
					+ ", class = "
					+ " kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]"
					+ "("
					+ sprites[shellID].kind
					+ ")");
			return sprites[shellID];
		} catch (Exception e) {
			return null;
		}
	}

	public static void resetScene() {
	}

	public static void resetBounds() {
		// Start values that any real coordinate replaces; focus and highlights are reset as well.
		boundsMaxX = 0;
		boundsMinX = Integer.MAX_VALUE;

		boundsMaxY = 0;
		boundsMinY = Integer.MAX_VALUE;

		slotA = 0;
		slotB = 0;
		focusIndex = -1;
		focusTarget = -1;
		resetHighlights();
	}

	public static void resetHighlights() {
		highlightStart = -1;
		highlightEnd = -1;
	}

	public static void resetGame() {
		// Empties the pool and clears every actor mapping and session counter; the pool must
		// already exist through initShells, and Sprite.init runs only after the shells are reset.
		resetPending = true;
		resetShells();
		resetScene();
		Sprite.currentPlayer = null;
		frameCount = 0;
		pendingOp = -1;
		lastOp = -1;
		opCountA = -1;
		actorA = null;
		actorSelected = false;
		for (int i = 0; i < actorCount; i++)
			actorShellIds[i] = -1;

		Sprite.init();

		resetBounds();
		sessionCounter = 0;
		sessionTimer = 0;
		sessionFlags = 0;
		sessionValue = 0;
		System.gc();
	}

	public static void updateSprites() {
		// The next link is read before update, because a sprite that releases itself during update
		// rewrites its next link to the free list.
		for (int i = activeHead; i >= 0; i = iterNext) {
			iterNext = nextActive[i];
			sprites[i].update();
		}

		frameCount++;
	}

	/**
	 * Builds a second list through sortNext by insertion, in ascending tickCount and skipping
	 * negative values, then draws in that order so higher values end up on top; for example,
	 * values 2, 0, 1 in active order draw as 0, 1, 2, and an equal value is inserted before the
	 * existing ones.
	 */
	public static void renderSprites(Graphics g) {
		// Sort sprites on base layer order.
		int sortHead = -1;
		for (int i = activeHead; i >= 0; i = nextActive[i]) {
			int baseLayer = sprites[i].tickCount;
			if (baseLayer < 0)
				continue;
			int j = sortHead;
			int k = -1;
			while (j >= 0 && sprites[j].tickCount < baseLayer) {
				k = j;
				j = sortNext[j];
			}
			if (k < 0)
				sortHead = i;
			else
				sortNext[k] = (short) i;
			sortNext[i] = (short) j;
		}

		iterNext = sortHead;
		while (iterNext >= 0) {
			// The clip is reset before each sprite, since a draw may narrow it.
			gc.setClip(0, 0, 176, 220);
			sprites[iterNext].draw(g);
			iterNext = sortNext[iterNext];
		}
	}

	/**
	 * Never blocks, so activateShell refuses only actors that already hold a shell.
	 */
	public static boolean isActorBlocked(int actorID, int flags) {
		return false;
	}

	/**
	 * Creates the shells and starts the frame thread on this Runnable; loadProgress 0 makes
	 * loading begin with the image stage.
	 */
	public void startGame() {
		DebugLog.info(" create shell list ");
		initShells();
		DebugLog.info(" create map ");
		DebugLog.info(" run game ... ");
		loadProgress = 0;
		new Thread(this).start();
	}

	public static void exitApp() {
		AppContext.midlet.destroyApp(true);
	}

	public void run() {
		while (!exiting) {
			frameStartTime = System.currentTimeMillis();

			// serviceRepaints blocks until paint returns, so the logic inside paint never overlaps
			// the next frame.
			repaint();
			serviceRepaints();
			// 每帧至少 80 毫秒
			while (true) {
				Thread.yield();
				// Yields until 80 ms have passed since the frame began; the second test ends the
				// wait if the clock has moved backwards.
				if (System.currentTimeMillis() >= frameStartTime + 80
						|| System.currentTimeMillis() < frameStartTime) {
					break;
				}
			}

		}
		exitApp();
	}

	/**
	 * During play, losing the screen closes the song player and jumps to the results; on other
	 * screens only the menu music stops.
	 */
	public void hideNotify() {
		if (state == 10) {
			player.close();
			setScreen(34);
		} else
			stopMusic();
	}

	public void showNotify() {
	}

	/**
	 * Every screen change goes through here: it resets text scroll, selection, tick, list scroll
	 * and menu animation, and on the main menu it restores menuSelection and restarts the
	 * description marquee.
	 */
	public void setScreen(int nextState) {
		resetTextScroll();

		selection = 0;
		if (nextState == 7) {
			selection = menuSelection;
			startMarquee(menuDescriptions[selection], 126, 4, 217 - fontHeight);
			returnToMenu = false;
		}
		previousState = state;
		state = nextState;
		tick = 0;
		previousSelection = 0;
		loadProgress = 0;
		listScrolling = false;
		listScrollStep = 0;
		menuDirection = 0;
		animFrame = 0;
		// Menu music is requested for every state except splash 0, loading 51 and play 10;
		// playMusic does nothing while the same track is already playing.
		if (nextState != 10 && nextState != 51 && nextState != 0) {
			playMusic(0);
		}
		if (nextState == 10) {
			// Forces the first play frame to draw the background and the music box.
			backgroundDirty = true;
		}

	}

	/**
	 * Binds sprite type 0 to the first gli file; loadStep runs this only after both the types from
	 * "/a" and loadGli(0) are done.
	 */
	public static void initUiSprite() {
		uiSprite = spriteTypes[0];
		uiSprite.gliFile = gliFiles[0];
	}

	/**
	 * The box image is drawn only on frames where backgroundDirty is set, and clearing the flag
	 * leaves the game view to later frames.
	 */
	public void drawMusicBox() {

		drawMarquee();
		gc.setClip(0, 0, 176, 220);
		if (backgroundDirty) {
			backgroundDirty = false;
			gc.drawImage(boxImage, 101, 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Judgement 0 perfect, 1 good, 2 poor and 3 miss each map to a sprite frame; only the first
	 * three set hitRegistered. Positions are in 1/256 pixel, the scale the shell debug output
	 * removes with >> 8, so 12032 is x 47 and 14080 is y 55.
	 */
	public void showJudgement(int judgement) {
		if (judgeShown) {
			releaseSprite(judgeSprite.slot);
		}
		switch (judgement) {
		case 0:
			judgement = 8;
			if (!hitRegistered) {
				hitRegistered = true;
			}
			break;
		case 1:
			judgement = 7;
			if (!hitRegistered) {
				hitRegistered = true;
			}
			break;
		case 2:
			judgement = 9;
			if (!hitRegistered) {
				hitRegistered = true;
			}
			break;
		case 3:
			judgement = 10;
			break;
		default:
			break;
		}

		// A new judgement sprite replaces the old one, and a non-zero combo rebuilds the label
		// plus its digit sprites, each digit d using frame 11 + d.
		judgeSprite = Sprite.create(0, judgement, 12032, 14080, false);
		judgeShown = true;
		if (combo != 0) {
			if (comboShown) {
				for (int i = 0; i < comboSpriteCount; i++) {
					releaseSprite(comboSprites[i].slot);
				}
			}
			comboSprites[0] = Sprite.create(0, 6, 12032, 23040, false);
			// Combo 123 gives hundreds 1, tens 2, ones 3, drawn at x 37, 47 and 57; combo 45 draws
			// at 42 and 52; combo 7 draws one digit at 47. Combo 105 still draws three digits,
			// because the branch depends on hundreds.
			int hundreds = combo / 100;
			int tens = (combo - hundreds * 100) / 10;
			int ones = (combo - hundreds * 100) % 10;
			if (hundreds > 0) {
				comboSprites[1] = Sprite.create(0, 11 + hundreds, 9472, 28160, false);
				comboSprites[2] = Sprite.create(0, 11 + tens, 12032, 28160, false);
				comboSprites[3] = Sprite.create(0, 11 + ones, 14592, 28160, false);
				comboSpriteCount = 4;
			} else if (tens > 0) {
				comboSprites[1] = Sprite.create(0, 11 + tens, 10752, 28160, false);
				comboSprites[2] = Sprite.create(0, 11 + ones, 13312, 28160, false);
				comboSpriteCount = 3;
			} else {
				comboSprites[1] = Sprite.create(0, 11 + ones, 12032, 28160, false);
				comboSpriteCount = 2;
			}
			comboShown = true;
		}
	}

	public void drawScore() {
		// For example, 3 perfect, 1 good, no poor and combo 0 give 30 + 5 = 35, shown as "3500".
		score = hitStats[2] + hitStats[1] * 5 + hitStats[0] * 10 + combo * 2;
		drawNumber(score + "00", scoreX, scoreY);
	}

	/**
	 * 从右向左绘制数字。
	 */
	public void drawNumber(String digits, int right, int top) {
		// Walks from the last character leftwards, subtracting each frame's width first, so the
		// last digit ends at right; characters must be '0' to '9', since digit d is frame 16 + d.
		int length = digits.length();
		int d = right;
		for (int i = length - 1; i >= 0; i--) {
			char c = digits.charAt(i);
			int frame = 16 + (c - '0');
			d -= uiSprite.frameWidth(frame);
			uiSprite.drawFrame(0, frame, d, top, false, false);
		}

	}

	/**
	 * gc is captured on the first call; an active end animation takes the whole frame and skips
	 * the key update.
	 */
	public void paint(Graphics g) {
		try {
			fontHeight = g.getFont().getHeight();
			if (gc == null) {
				gc = g;
			}
			if (endAnimationActive) {
				drawEndAnimation(g);
				return;
			}
			// Must come before the switch, so that isPressed sees this frame's key edges.
			updateKeys();

			int currentState = state;

			gc.setClip(0, 0, 176, 220);

			// The ResultForm, quit prompt and exit screens paint their own full background.
			if (state == 54 || state == 99 || state == 999) {

			} else {
				drawBackground();
			}
			gc.setClip(0, 0, 176, 220);

			switch (state) {
			case 0:
				// State 0 loads the UI images /14.png to /23.png; a file that fails to load leaves
				// its entry null.
				for (int i = 0; i < uiImages.length; i++) {
					try {
						String uiPath = "/" + (i + 14) + ".png";
						uiImages[i] = Image.createImage(uiPath);
					} catch (IOException e) {
					}
				}
				if (splash == null) {
					splash = new SplashScreen(AppContext.midlet, this, 176, 220);
					splash.setSoftKeys(-6, -7);
					splash.start((byte) 5);
				}
				// Once the splash has stopped, waits half a second on the paint thread and then
				// starts loading.
				if (!SplashScreen.running) {
					Thread.sleep(500);
					setScreen(51);
					splash.dispose();
					splash = null;
				}
				break;
			case 5:
				drawSoftKeysDefault();
				break;
			// State 6 scrolls the about text; the left soft key returns to the menu.
			case 6:
				gc.drawImage(titleImages[12], (176 - titleImages[12]
						.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
				drawScrollingText(aboutText);
				drawSoftKeys(6, -1);
				if (isPressed(65536)) {
					setScreen(7);
				}
				break;
			// Main menu: drawing comes first, then scroll keys, then confirm, so a selection
			// change shows on the next frame.
			case 7:
				drawTitle();
				drawMenu();
				drawMarquee();
				drawSoftKeys(-1, 5);
				handleMenuScroll(menuIconFrames.length);
				handleMenuSelect(selection);
				break;
			// State 9 runs loadStep with loadArgument as its argument.
			case 9:
				loadStep(loadArgument);
				initMusicBox();
				break;
			// Play: the right soft key closes the player and shows the results. Logic runs before
			// drawing (sprites, then spawn and judge, then fall), so a note hit in this frame is
			// no longer drawn.
			case 10:
				if (isPressed(131072)) {
					player.close();
					setScreen(34);
				}
				updateSprites();
				updateNotes();

				moveNotes();

				drawGameBackground();

				drawMusicBox();

				drawPads();

				drawNotes();
				renderSprites(gc);
				drawScore();

				drawSoftKeys(-1, 1);
				break;

			case 18:
				gc.drawImage(titleImages[10], (176 - titleImages[10]
						.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
				// Settings: the highlighted entry is drawn in yellow and the other in black, both
				// centred using the width of the first string.
				if (selection == 0) {
					String str = "音量设置";
					String str2 = "用户设置";
					int w = g.getFont().stringWidth(str);
					gc.setColor(0xffff00);
					gc.drawString(str, (176 - w) / 2,
							60, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.setColor(0);
					gc.drawString(str2, (176 - w) / 2,
							120, Graphics.TOP | Graphics.LEFT);

				} else {
					String str = "音量设置";
					String str2 = "用户设置";
					int w = g.getFont().stringWidth(str);
					gc.setColor(0);
					gc.drawString(str, (176 - w) / 2,
							60, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.setColor(0xffff00);
					gc.drawString(str2, (176 - w) / 2,
							120, Graphics.TOP | Graphics.LEFT);
				}
				drawSoftKeys(6, 5);

				moveSelection(settingsOptions.length);

				// 1180160 combines the right soft key, OK and key 5 bits, so any of them confirms.
				if (isPressed(1180160)) {

					if (selection == 0) {
						setScreen(45);
					} else {
						// The user settings form replaces this canvas on the display.
						Display.getDisplay(AppContext.midlet).setCurrent(new UserInfoForm("用户设置"));
					}
				} else if (isPressed(65536)) {
					setScreen(7);
				}
				break;
			case 22:
				gc.drawImage(titleImages[9], (176 - titleImages[9]
						.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
				{
					drawScrollingText(helpText);
					drawSoftKeys(6, -1);
					if (isPressed(65536)) {
						setScreen(7);
					}
				}
				break;
			// Title: the "any key" image is hidden on every fifth tick, which makes it blink.
			case 26:
				drawTitle();
				if (tick % 5 != 0) {
					g.drawImage(anyKeyImage, (176 - anyKeyImage
							.getWidth()) / 2, 170, Graphics.TOP
							| Graphics.LEFT);
				}
				// Any key resets ResultForm.selection and probes it with handleKey(-1); a returned
				// selection of 6 goes to the menu, anything else to the form in state 54.
				if (anyKeyPressed()) {
					ResultForm.selection = 0;
					ResultForm.handleKey(-1);
					if (ResultForm.selection == 6) {
						setScreen(7);
					} else {
						setScreen(54);
					}

				}
				break;
			// Results: the right soft key frees the play images and goes to the upload prompt in
			// upload mode, or back to the song list otherwise.
			case 34:
				drawResults();
				drawSoftKeys(-1, 5);
				if (isPressed(131072)) {
					loadMenuImages();

					if (uploadMode) {
						setScreen(48);
					} else {

						loadSongTitles();
						selectSong(0);
						setScreen(38);
					}
				}
				break;
			case 38:
				drawSongList();
				drawHint();
				drawSoftKeys(6, 5);
				// Key 3 asks to delete the selected song through the confirm screen in state 50.
				if (isPressed(128)) {
					deleteIndex = selection;
					setScreen(50);
				} else if (isPressed(65536)) {
					if (returnToMenu) {
						setScreen(7);
					} else {
						setScreen(39);
					}

				} else if ((isPressed(131072) || isPressed(1048576)) && selection == songTitles.length - 1) {
					networkTask = new NetworkTask(1);
					setScreen(42);
				} else if (isPressed(131072) || isPressed(1048576)) {
					// The pool is reset before initGame because initGame creates pad sprites in
					// it; stopMusic closes the menu player before startSong overwrites the player
					// field; setScreen(10) comes last and does not restart menu music.
					resetGame();
					updateSprites();
					initGame();
					stopMusic();
					loadGameImages();
					startSong(selection);
					setScreen(10);
				}
				break;
			// Mode selection: the first entry clears drumMode and the second sets it; confirming
			// leaves upload mode and opens the song list.
			case 39:
				gc.drawImage(titleImages[10], (176 - titleImages[10]
						.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
				if (selection == 0) {
					String str = "音乐盒模式";
					String str2 = "踩鼓点模式";
					int w = g.getFont().stringWidth(str);
					gc.setColor(0xffff00);
					gc.drawString(str, (176 - w) / 2,
							60, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.setColor(0);
					gc.drawString(str2, (176 - w) / 2,
							120, Graphics.TOP | Graphics.LEFT);

				} else {
					String str = "音乐盒模式";
					String str2 = "踩鼓点模式";
					int w = g.getFont().stringWidth(str);
					gc.setColor(0);
					gc.drawString(str, (176 - w) / 2,
							60, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.setColor(0xffff00);
					gc.drawString(str2, (176 - w) / 2,
							120, Graphics.TOP | Graphics.LEFT);
				}
				drawSoftKeys(6, 5);

				moveSelection(settingsOptions.length);

				if (isPressed(1180160)) {
					if (selection == 0) {
						drumMode = false;
					} else {
						drumMode = true;
					}
					uploadMode = false;
					loadSongTitles();
					selectSong(0);
					setScreen(38);

				} else if (isPressed(65536)) {

					setScreen(7);
				}
				break;
			// Download list: the left soft key returns to the song list and the right soft key
			// downloads the highlighted entry through state 41.
			case 40:
				drawSongList();
				drawHint();
				drawSoftKeys(6, 5);
				if (isPressed(65536)) {
					loadSongTitles();
					selectSong(0);
					setScreen(38);
				} else if (isPressed(131072)) {
					downloadIndex = selection;
					networkTask = new NetworkTask(2, downloadList[selection * 3]);
					setScreen(41);
				}
				break;
			// States 41, 42, 46, 47, 49 and 52 wait on a network task; each passes the state to
			// enter on success.
			case 41:
				drawNetworkStatus();
				handleNetworkResult(38);
				break;
			case 42:
				drawNetworkStatus();
				handleNetworkResult(40);
				break;
			case 43:
				drawSoftKeys(6, -1);
				if (isPressed(65536)) {
					setScreen(7);
				}
				break;
			case 44:
				drawSoftKeys(6, -1);

				if (isPressed(65536)) {
					setScreen(7);
				}
				break;
			// Volume: ten bars, each 15 px further right, 5 px higher and 5 px taller, so bar i is
			// at x 20+15i, top 100-5i, height 10+5i; bars below musicVolume/10 are white, so
			// volume 50 lights five.
			case 45:
				{
					gc.drawImage(titleImages[7], (176 - titleImages[7]
							.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
					drawSoftKeys(6, -1);
					int left = 20;
					int top = 100;
					int barWidth = 10;
					int barHeight = 10;
					int dx = 15;
					int dy = 5;
					for (int i = 0; i < 10; i++) {
						if (musicVolume / 10 > i) {
							gc.setColor(0xffffff);
						} else {
							gc.setColor(0x808080);
						}

						gc.fillRect(left, top, barWidth, barHeight);
						left = left + dx;
						top = top - dy;
						barHeight = barHeight + dy;

					}
					// Left and right change the volume by 10 within 0 to 100.
					if (isPressed(4)) {
						musicVolume = musicVolume - 10;
						if (musicVolume < 0) {
							musicVolume = 0;
						}
					} else if (isPressed(8)) {
						musicVolume = musicVolume + 10;
						if (musicVolume > 100) {
							musicVolume = 100;
						}
					} else if (isPressed(65536)) {
						// playMusic sets the level only when it creates a player, and stopMusic
						// resets currentMusicId so that one is created, which applies the new
						// volume.
						stopMusic();
						playMusic(0);

						setScreen(18);
					}
				}
				break;
			case 46:
				drawNetworkStatus();
				handleNetworkResult(7);
				break;
			case 47:
				drawNetworkStatus();
				handleNetworkResult(38);
				break;
			// Upload prompt: the right soft key starts an upload task, and the left soft key
			// rebuilds the song list and returns to it.
			case 48:
				// 显示要上传的成绩
				{
					String str = "是否上传";
					String str2 = "本次成绩";
					int w = g.getFont().stringWidth(str);
					gc.drawString(str, (176 - w) / 2,
							40, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.drawString(str2, (176 - w) / 2,
							70, Graphics.TOP | Graphics.LEFT);

					drawSoftKeys(6, 5);
					if (isPressed(131072)) {
						networkTask = new NetworkTask(3);
						setScreen(49);
					} else if (isPressed(65536)) {
						loadSongTitles();
						selectSong(0);
						setScreen(38);
					}
				}
				break;
			case 49:
				drawNetworkStatus();
				handleNetworkResult(38);
				break;
			// Delete prompt: either path reloads the titles and reselects the first song, since
			// deletion changes the list.
			case 50:
				// 删除提示
				{
					String str = "是否确定";
					String str2 = "删除此音乐";
					int w = g.getFont().stringWidth(str);
					gc.drawString(str, (176 - w) / 2,
							40, Graphics.TOP | Graphics.LEFT);
					w = g.getFont().stringWidth(str);
					gc.drawString(str2, (176 - w) / 2,
							70, Graphics.TOP | Graphics.LEFT);

					drawSoftKeys(6, 5);

					if (isPressed(65536)) {
						loadSongTitles();
						selectSong(0);
						setScreen(38);
					} else if (isPressed(131072) || isPressed(1048576)) {
						deleteSong(deleteIndex);
						loadSongTitles();
						selectSong(0);
						setScreen(38);
					}
				}
				break;
			// Loading: a black screen with the spinner, and one loadStep per frame.
			case 51:
				// 载入界面
			{
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				drawLoadingAnim(88, 90);
				loadStep(loadProgress);
			}
				break;
			case 52:
				drawNetworkStatus();
				handleNetworkResult(52);
				break;
			// Shows the logo for 30 ticks, at least 2.4 s at 80 ms per frame, and frees it before
			// loading.
			case 53:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 220);
				g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (tick > 30) {
					logoImage = null;
					System.gc();
					setScreen(51);
				}
				break;
			// 1114112 combines the OK and left soft key bits and sends 16 to the form, while the
			// right soft key sends 64; answer 6 goes to the menu and -2 back to the title.
			case 54:
				{
					ResultForm.draw(g);
					int answer = -1;
					if (isPressed(1114112)) {
						answer = ResultForm.handleKey(16);
					} else if (isPressed(131072)) {
						answer = ResultForm.handleKey(64);
					}
					if (answer == 6) {
						setScreen(7);
					} else if (answer == -2) {
						setScreen(26);
					}
				}
				break;
			// Quit prompt: the right soft key returns to the menu; the left soft key frees the
			// backgrounds, loads the final image and shows the exit screen.
			case 99:
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				g.setColor(0xffffff);
				g.drawString("是否退出游戏？", 88, 110, Graphics.HCENTER
						| Graphics.TOP);
				g.drawString("是", 0, 200,
						Graphics.LEFT | Graphics.TOP);
				g.drawString("否", 176, 200,
						Graphics.RIGHT | Graphics.TOP);

				if (isPressed(131072)) {
					setScreen(7);
				} else if (isPressed(65536)) {
					for (int i = 0; i < backgrounds.length; i++) {
						backgrounds[i] = null;
					}
					try {
						exitImage = Image.createImage("/logo/last.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					setScreen(999);
				}
				break;
			// Either soft key ends the application from here.
			case 999:
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				g.setColor(0xffffff);
				g.drawImage(exitImage, 88, 110
						- exitImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
				g.drawString("确认", 0, 200,
						Graphics.LEFT | Graphics.TOP);
				g.drawString("退出", 176, 200,
						Graphics.RIGHT | Graphics.TOP);
				if (isPressed(131072)) {
					exitApp();
				} else if (isPressed(65536)) {
					exitApp();
				}
				break;
			default:
				break;
			}
			// Counting only frames without a transition gives a new screen tick 0 on its first
			// frame.
			if (currentState == state && tick <= maxTick) {
				tick++;
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
		// Clears a soft key that was pressed this frame and queues the cleared state, so the next
		// frame sees it as released and a later press registers again.
		if (isPressed(65536)) {
			keyReleased(-6);
		} else if (isPressed(131072)) {
			keyReleased(-7);
		}
	}

	public void drawSongList() {
		drawModeIcon();
		listY = listTop;
		listX = 176 - listImages[2].getWidth();

		listRowHeight = listImages[2].getHeight() + 4;

		if (!listScrolling) {
			// The list starts four rows above the selection; negative indices leave a blank row.
			// With selection 1, listIndex is -3, rows 0 to 2 stay empty, and songs 0 and 1 fill
			// rows 3 and 4.
			listIndex = selection - rowsAbove;
			listRemaining = songTitles.length - listIndex;
			if (listIndex < 0) {
				listRemaining = songTitles.length;
			}

			listDrawn = 0;
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			gc.drawImage(listImages[1], 20, (220 - listImages[1].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);

			drawDisc();
			// Long titles scroll through the marquee that selectSong set up; short ones are drawn
			// still with their number.
			if (titleScrolls) {
				drawMarquee();
			} else {
				gc.setClip(0, 0, 176, 220);
				gc.setColor(0xff658d);
				gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
				String str = (selection + 1) + ". " + songTitle;
				gc.drawString(str, 35, 110 - fontHeight / 2,
						Graphics.TOP | Graphics.LEFT);

			}
		} else {
			drawListScroll();
			drawSwitchAnimation();
		}
		gc.setClip(0, 0, 176, 220);
		// No stars are drawn for the row at index songDifficulties.length, which is the download
		// entry when every stored song has a non-zero difficulty.
		if (selection != songDifficulties.length) {
			drawDifficulty(songDifficulties[selection]);
		}
		// The black bars over the top 30 and bottom 26 pixels hide rows that spill past the list
		// area, and the spinner is drawn on top.
		gc.setColor(0);
		gc.fillRect(0, 0, 176, 30);
		gc.fillRect(0, 194, 220, 26);
		drawLoadingAnim(20, 1);

		// Keys are handled after drawing, so a new scroll starts on the next frame.
		handleListScroll(songTitles.length);
	}

	/**
	 * Draws five stars at y 179, the first level of them filled; level 3 gives three filled and
	 * two empty.
	 */
	public void drawDifficulty(int level) {
		int x = 2;
		int y = 179;
		for (int i = 0; i < 5; i++) {
			if (i < level) {
				gc.drawImage(uiImages[6], x, y,
						Graphics.TOP | Graphics.LEFT);
			} else {
				gc.drawImage(uiImages[7], x, y,
						Graphics.TOP | Graphics.LEFT);
			}
			x += uiImages[6].getWidth() + 1;
		}
	}

	/**
	 * Each call advances the shared animFrame, so two spinners drawn in one frame step the
	 * animation twice.
	 */
	public void drawLoadingAnim(int x, int y) {
		gc.drawImage(uiImages[loadingFrames[animFrame]], x, y, Graphics.TOP | Graphics.HCENTER);
		animFrame++;
		if (animFrame >= loadingFrames.length) {
			animFrame = 0;
		}
	}

	public void drawModeIcon() {
		if (drumMode) {
			gc.drawImage(titleImages[5], 2, 194 - titleImages[5].getHeight() - 18, Graphics.TOP
					| Graphics.LEFT);
		} else {
			gc.drawImage(titleImages[11], 2, 194 - titleImages[11].getHeight() - 18,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawSwitchAnimation() {

	}

	/**
	 * Draws up to nine rows from listIndex at listY and stops once listRemaining rows are drawn; a
	 * negative index still uses up a row.
	 */
	public void drawListRows() {
		gc.setClip(0, 0, 176, 220);
		gc.setColor(0xffffff);
		gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
		for (int i = 0; i < 9; i++) {
			if (listDrawn >= listRemaining) {
				return;
			}
			if (listIndex < 0) {
			} else {
				gc.drawImage(listImages[2], listX, listY,
						Graphics.TOP | Graphics.LEFT);

				// Titles are cut at '&' and shortened to three characters plus "..": "abcdef&x" in
				// row 5 shows as "5. abc..".
				int ampersandIndex = songTitles[listIndex].indexOf("&");
				String title;
				if (ampersandIndex == -1) {
					title = songTitles[listIndex];
				} else {
					title = songTitles[listIndex].substring(0, ampersandIndex);
				}

				String str = (listIndex + 1) + ". " + title;
				if (title.length() > 3) {
					str = (listIndex + 1) + ". " + title.substring(0, 3) + "..";
				}
				gc.drawString(str, listX + 12, listY
						+ (listImages[2].getHeight() - fontHeight) / 2 + 0,
						Graphics.TOP | Graphics.LEFT);
				listDrawn++;
			}

			listIndex++;
			listY += listRowHeight;
		}
	}

	/**
	 * Animates one row of movement over five frames from the previousSelection layout. Steps 0 and
	 * 1 are unshifted, step 2 shifts half a row, and steps 3 and 4 a full row, upwards when
	 * scrolling down.
	 */
	public void drawListScroll() {
		listY = listTop;
		listX = 176 - listImages[2].getWidth();

		listRowHeight = listImages[2].getHeight() + 4;

		listIndex = previousSelection - rowsAbove;
		listRemaining = songTitles.length - listIndex;
		if (listIndex < 0) {
			listRemaining = songTitles.length;
		}

		listDrawn = 0;
		switch (listScrollStep) {
		case 0:
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			gc.drawImage(listImages[3], 30, (220 - listImages[3].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			drawListRows();
			gc.drawImage(listImages[0], 176 - listImages[0]
					.getWidth(), (220 - listImages[0].getHeight()) / 2, Graphics.TOP
					| Graphics.LEFT);
			break;
		case 2:
			if (scrollingDown) {
				listY -= (listImages[2].getHeight() + 4) / 2;
			} else {
				listY += (listImages[2].getHeight() + 4) / 2;
			}
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			if (scrollingDown) {
				listY = listTop - (listImages[2].getHeight() + 4);
			} else {
				listY = listTop + (listImages[2].getHeight() + 4);
			}
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			if (scrollingDown) {
				listY = listTop - (listImages[2].getHeight() + 4);
			} else {
				listY = listTop + (listImages[2].getHeight() + 4);
			}
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			gc.drawImage(listImages[3], 30, (220 - listImages[3].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			if (scrollingDown) {
				listY = listTop - (listImages[2].getHeight() + 4);
			} else {
				listY = listTop + (listImages[2].getHeight() + 4);
			}
			drawListRows();
			gc.drawImage(listImages[0], 176
					- listImages[0].getWidth(), (220 - listImages[0].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			gc.drawImage(listImages[1], 20, (220 - listImages[1].getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		// After step 4 the scroll ends, and drawSongList returns to the still layout around the
		// new selection.
		listScrollStep++;
		if (listScrollStep >= 5) {
			listScrolling = false;
		}

	}

	/**
	 * Cycles four disc frames at x 140, one per call.
	 */
	public void drawDisc() {
		uiSprite.drawFrame(0, discFrames[discFrame], 140, (220 - listImages[1].getHeight()) / 2 + 22, false,
				false);
		discFrame++;
		if (discFrame >= discFrames.length) {
			discFrame = 0;
		}
	}

	public static void startMarquee(String str, int right, int left, int y) {
		marqueeRight = right;
		marqueeLeft = left;
		marqueeY = y;
		marqueeText = str;
		// The font is set before measuring, so the width matches the font drawMarquee uses.
		gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
		marqueeWidth = gc.getFont().stringWidth(str);
		marqueeX = right;
	}

	/**
	 * The clip is 20 px high; the text is pink on the song list and white elsewhere.
	 */
	public void drawMarquee() {
		gc.setClip(marqueeLeft, marqueeY, marqueeRight - marqueeLeft, 20);
		if (state == 38) {
			gc.setColor(0xff658d);
		} else {
			gc.setColor(0xffffff);
		}
		gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
		gc.drawString(marqueeText, marqueeX, marqueeY,
				Graphics.TOP | Graphics.LEFT);
		marqueeX -= 4;

		// With width 100 and left edge 4, the text restarts at the right edge once x falls below
		// -96.
		if (marqueeX < marqueeLeft - marqueeWidth) {
			marqueeX = marqueeRight;
		}
	}

	/**
	 * Fixed strip from x 44 to 166 at y 7; an empty hint leaves the old scroll values unchanged.
	 */
	public static void startHintScroll() {
		if (hintText.equals("")) {
			return;
		}
		hintRight = 166;
		hintLeft = 44;
		hintY = 7;
		gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
		hintWidth = gc.getFont().stringWidth(hintText);
		hintX = hintRight;
	}

	public void drawHint() {
		if (hintText.equals("")) {
			return;
		}
		gc.setClip(hintLeft, hintY, hintRight - hintLeft,
				fontHeight + 1);
		gc.setColor(0xffffff);
		gc.drawString(hintText, hintX, hintY,
				Graphics.TOP | Graphics.LEFT);
		hintX -= 4;

		if (hintX < hintLeft - hintWidth) {
			hintX = hintRight;
		}
	}

	/**
	 * The first failing load in the main try ends the method, so later images and loadMenuImages
	 * are skipped; backgrounds are loaded one by one and tolerate missing files.
	 */
	public void loadImages() {
		try {
			anyKeyImage = Image.createImage("/anykey.png");
			backImage = Image.createImage("/back.png");
			selectImage = Image.createImage("/select.png");
			quitImage = Image.createImage("/quit.png");
			noteImages[0] = Image.createImage("/point_red.png");
			noteImages[1] = Image.createImage("/point_green.png");
			noteImages[2] = Image.createImage("/point_blue.png");
			for (int i = 0; i < listImages.length; i++) {
				String path = "/" + i + ".png";
				listImages[i] = Image.createImage(path);
			}
			for (int i = 0; i < menuImages.length; i++) {
				String uiPath = "/menu_" + (i + 1) + ".png";
				menuImages[i] = Image.createImage(uiPath);
			}
			for (int i = 0; i < titleImages.length; i++) {
				String uiPath = "/title_" + (i + 1) + ".png";
				titleImages[i] = Image.createImage(uiPath);
			}
			for (int i = 0; i < backgrounds.length; i++) {
				try {
					String uiPath = "/00" + (i + 1) + ".png";
					backgrounds[i] = Image.createImage(uiPath);
				} catch (IOException e) {
				}
			}
			for (int i = 0; i < netImages.length; i++) {
				String uiPath = "/gp_" + (i + 1) + ".png";
				netImages[i] = Image.createImage(uiPath);
			}

			loadMenuImages();

		} catch (IOException e) {
		}
	}

	/**
	 * Loads the images needed during play and drops the title image; loadMenuImages does the
	 * reverse.
	 */
	public void loadGameImages() {
		titleImage = null;
		try {
			boxImage = Image.createImage("/box.png");
			gameImage = Image.createImage("/game.png");

			for (int i = 1; i < 4; i++) {
				String uiPath = "/leftbox" + i + ".png";
				laneHighlights[i - 1] = Image.createImage(uiPath);
			}

		} catch (IOException e) {
		}

	}

	public void loadMenuImages() {
		boxImage = null;
		gameImage = null;
		for (int i = 1; i < 4; i++) {
			laneHighlights[i - 1] = null;
		}
		try {
			titleImage = Image.createImage("/title.png");
		} catch (IOException e) {
		}
	}

	public void drawBackground() {
		if (state == 0 || state == 51) {

		} else {
			// During play only the strip right of x 90 is drawn, and only when backgroundDirty is
			// set.
			if (state == 10) {
				gc.setClip(90, 0, 86, 220);
			}
			if (state == 10) {
				if (backgroundDirty) {
					gc.drawImage(backgrounds[2], 0, 0,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (backgrounds[2] != null) {
					gc.drawImage(backgrounds[2], 0, 0,
							Graphics.TOP | Graphics.LEFT);
				} else {
					gc.setColor(0x00);
					gc.fillRect(0, 0, 176, 220);
				}
			}
		}
	}

	/**
	 * titleImage comes from loadMenuImages, so the title and menu screens need it loaded.
	 */
	public void drawTitle() {
		gc.drawImage(titleImage, 0, 8, Graphics.TOP | Graphics.LEFT);
	}

	public void drawMenu() {
		drawMenuWheel();
		gc.drawImage(menuImages[3], (176 - menuImages[3].getWidth()) / 2, 185,
				Graphics.TOP | Graphics.LEFT);
		// Draws a second copy with transform 3, TRANS_ROT180 in the MIDP Sprite constants, at y
		// 290.
		gc.drawRegion(menuImages[3], 0, 0, menuImages[3].getWidth(), menuImages[3].getHeight(), 3,
				(176 - menuImages[3].getWidth()) / 2, 290, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A turn plays the five menuAnimFrames steps, drawing the overlay frame on every step except 2
	 * and 3, then becomes idle again.
	 */
	public void drawMenuWheel() {
		if (!menuIdle) {
			drawMenuItems();
			if (menuAnimStep != 2 && menuAnimStep != 3) {
				gc.drawImage(menuImages[menuAnimFrames[menuAnimStep]],
						(176 - menuImages[menuAnimFrames[menuAnimStep]].getWidth()) / 2,
						menuCenterY - menuImages[menuAnimFrames[menuAnimStep]].getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
			}
			menuAnimStep++;
			if (menuAnimStep >= menuAnimFrames.length) {
				menuAnimStep = 0;
				menuIdle = true;
			}
		} else {
			drawMenuItems();
		}
	}

	/**
	 * Clips to a band around the centre and draws three item backgrounds one item height apart.
	 */
	public void drawMenuItems() {
		int height = menuImages[0].getHeight();
		int itemY = menuCenterY - height;
		gc.setClip(0, itemY - menuImages[1].getHeight() / 2, 176, height * 2 + menuImages[1].getHeight());
		// On step 2 the items move half an item in the direction of the turn.
		if (menuAnimStep == 2) {
			if (menuDirection == 1) {
				itemY += menuImages[0].getHeight() / 2;
			} else {
				itemY -= menuImages[0].getHeight() / 2;
			}
		}
		for (int i = 0; i < 3; i++) {
			gc.drawImage(menuImages[1], (176 - menuImages[1].getWidth()) / 2,
					itemY - menuImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			itemY += height;
		}
		if (menuIdle) {
			gc.drawImage(menuImages[0], (176 - menuImages[0].getWidth()) / 2,
					menuCenterY - menuImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			// The music entry shows menuImages[14] while music is off.
			if (selection == 4) {
				if (musicEnabled) {
					gc.drawImage(menuImages[menuIconFrames[selection]],
							(176 - menuImages[menuIconFrames[selection]].getWidth()) / 2,
							menuCenterY - menuImages[menuIconFrames[selection]].getHeight() / 2,
							Graphics.TOP | Graphics.LEFT);
				} else {
					gc.drawImage(menuImages[14], (176 - menuImages[14].getWidth()) / 2,
							menuCenterY - menuImages[14].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				gc.drawImage(menuImages[menuIconFrames[selection]],
						(176 - menuImages[menuIconFrames[selection]].getWidth()) / 2,
						menuCenterY - menuImages[menuIconFrames[selection]].getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		gc.setClip(0, 0, 176, 220);
	}

	/**
	 * Acts only while idle, so a turn must finish before the next starts; moving down from entry 8
	 * of 9 wraps to 0.
	 */
	public void handleMenuScroll(int count) {
		if (menuIdle) {
			if (isPressed(2)) {
				menuDirection = 1;
				menuIdle = false;
				selection++;
				if (selection >= count) {
					selection = 0;
				}
				startMarquee(menuDescriptions[selection], 126, 4, 217 - fontHeight);
			} else if (isPressed(1)) {
				menuDirection = 2;
				menuIdle = false;
				selection--;
				if (selection < 0) {
					selection = count - 1;
				}
				startMarquee(menuDescriptions[selection], 126, 4, 217 - fontHeight);
			}
		}
	}

	public void drawResults() {
		uiSprite.drawFrame(0, 47, 30, 26, false, false);
		int percent = 0;
		// Scored notes times 100 over notes spawned, in integer division: 37 of 50 gives 74; with
		// no note spawned it stays 0.
		if (noteIndex > 0) {
			percent = (hitStats[0] + hitStats[1] + hitStats[2]) * 100 / noteIndex;
		}
		drawNumber(String.valueOf(percent), 135, 26);
		uiSprite.drawFrame(0, 26, 135, 26, false, false);
		uiSprite.drawFrame(0, 8, 54, 63, false, false);
		drawNumber(String.valueOf(hitStats[0]), 135, 54);
		uiSprite.drawFrame(0, 10, 43, 87, false, false);
		drawNumber(String.valueOf(hitStats[1]), 135, 77);
		uiSprite.drawFrame(0, 12, 43, 110, false, false);
		drawNumber(String.valueOf(hitStats[2]), 135, 101);
		uiSprite.drawFrame(0, 14, 44, 133, false, false);
		drawNumber(String.valueOf(hitStats[3]), 135, 124);
		uiSprite.drawFrame(0, 48, 32, 160, false, false);
		drawNumber(score + "00", 145, 161);
	}

	public void resetTextScroll() {
		textY = 190;
		textLastY = 190;
	}

	/**
	 * Draws from textY and moves the text up 2 px per frame.
	 */
	public void drawScrollingText(String text) {
		inFontMode = true;
		drawText(text, 0, 88, textY, 1, 2, 80, true, 0, 1, false);
		textY -= textScrollSpeed;
		// Once the last line is at or above y 40, the top of the visible band, the scroll restarts
		// at 190.
		if (textLastY <= 40) {
			textY = 190;
			textLastY = 190;
		}
		inFontMode = false;
	}

	/**
	 * 逐行绘制文本，返回是否已滚出屏幕顶部。
	 */
	public static boolean drawText(String text, int start, int x, int y, int align, int spacing,
			int lineLength, boolean splitOnBar, int page, int palette, boolean bold) {
		// Lines are drawn only for 40 < y <= 190, and the method returns false as soon as a line
		// would start below 190. Without splitOnBar only one line is drawn per call, and
		// textNextIndex tells the caller where the next line starts, or -1 at the end.
		fontPage = page;
		if (inFontMode) {
			gc.setColor(0xffffff);
			if (bold) {
				currentFont = boldFont;
			} else {
				currentFont = defaultFont;
			}
			gc.setFont(currentFont);
		} else {
			if (bold) {
				glyphFont = glyphFiles[0];
			} else {
				glyphFont = glyphFiles[1];
			}
			// glyphCount is the number of glyphs per font page; frame numbers are glyph + page *
			// glyphCount.
			glyphCount = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"#@?!+-=*/%^[()~]".length();
			glyphFont.selectPalette(palette);
		}
		int end = start;
		int length = text.length();
		int lines = 1;
		// Each '|' adds a line, so "a||b" gives three lines with an empty middle.
		for (int i = 0; i < length && splitOnBar; i++) {
			if (text.charAt(i) == '|') {
				lines++;
			}
		}
		for (; lines > 0; lines--) {
			if (splitOnBar) {
				while (end < length && text.charAt(end) != '|') {
					end++;
				}
			} else {
				// Word wrap: end jumps lineLength ahead, backs up to a space and then includes it;
				// for lineLength 80 a space at offset 75 ends the line after 76 characters.
				end += lineLength;
				if (end < length) {
					while (end > start && text.charAt(end) != ' ') {
						end--;
					}
					if (end > start) {
						end++;
					}
				} else {
					end = length;
				}
			}
			if (y > 190) {
				return false;
			}
			if (y > 40) {
				drawTextLine(text, start, end, x, y, align);
			}
			// On the last line textLastY records its y; the result is true only when that line is
			// above y 0.
			if (end == length) {
				textLastY = y;
				textNextIndex = -1;
				if (y < 0) {
					return true;
				}
				return false;
			}
			// Lines are 21 px apart; in bar mode the '|' itself is skipped.
			y += 21;
			if (splitOnBar) {
				end++;
			}
			start = end;
		}
		textLastY = y;
		textNextIndex = start;
		if (y < 0) {
			return true;
		}
		return false;
	}

	/**
	 * First sums the width for alignment, then draws.
	 */
	public static void drawTextLine(String text, int start, int end, int x, int y, int align) {
		int drawX = x;
		int glyph = 0;
		int width = 0;
		for (int i = start; i < end; i++) {
			try {
				glyphForced[i] = false;
				char ch = text.charAt(i);
				if (!inFontMode) {
					// a to z map to glyphs 0 to 25, A to Z to 26 to 51, and digits to 52 to 61;
					// other characters are looked up in the glyph string, and a character not
					// found becomes -1.
					if (ch >= 'a' && ch <= 'z') {
						glyph = ch - 'a';
					} else if (ch >= 'A' && ch <= 'Z') {
						glyph = ch - 'A' + 26;
					} else if (ch >= '0' && ch <= '9') {
						glyph = ch - '0' + 52;
					} else {
						glyph = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"#@?!+-=*/%^[()~]"
								.indexOf(ch);
					}
					// Unknown characters become glyph 0 and are skipped when drawing but still
					// advance by glyph 0's width; 'a' is also glyph 0, so glyphForced lets it
					// draw.
					if (glyph == 0) {
						glyphForced[i] = true;
					} else if (glyph < 0) {
						glyph = 0;
					}
					glyphIndices[i - start] = (short) (glyph + fontPage * glyphCount);
				}
				if (glyph >= 0 && align != 4) {
					if (inFontMode) {
						width += currentFont.charWidth(ch);
					} else {
						// frameInfo holds two values per frame, with the width first.
						width += glyphFont.frameInfo[(glyph + fontPage * glyphCount) * 2];
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		textWidth = width;
		// align follows the Graphics anchor values: RIGHT (8) ends the line at x, HCENTER (1)
		// centres it, and any other value starts at x.
		if (align == 8) {
			drawX = x - width;
		} else if (align == 1) {
			drawX = x - width / 2;
		}
		if (!inFontMode) {
			for (int i = start; i < end; i++) {
				short frame = glyphIndices[i - start];
				if (frame % glyphCount != 0 || glyphForced[i]) {
					glyphFont.drawFrame(gc, frame, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (frame >= 0) {
					drawX += glyphFont.frameInfo[frame << 1];
				}
			}
			return;
		}
		// In font mode the whole substring is drawn in one call with the current font.
		gc.setFont(currentFont);
		gc.drawString(text.substring(start, end), drawX, y, Graphics.TOP | Graphics.LEFT);
	}

	public void initMusicBox() {

	}

	/**
	 * A left value of 6 draws the back image; a right value of 1 draws quit and 5 draws select;
	 * any other value draws nothing on that side.
	 */
	public static void drawSoftKeys(int left, int right) {
		gc.setClip(0, 0, 176, 220);
		if (left == 6) {
			gc.drawImage(backImage, 2, 220 - backImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
		if (right == 1) {
			gc.drawImage(quitImage, 174, 220 - quitImage.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
		} else if (right == 5) {
			gc.drawImage(selectImage, 174, 220 - selectImage.getHeight() - 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void drawSoftKeysDefault() {
		drawSoftKeys(6, 5);
	}

	/**
	 * The down bit (2) moves the selection back and the up bit (1) forward, wrapping, so with
	 * count 2 either key toggles.
	 */
	public boolean moveSelection(int count) {
		if (isPressed(2)) {
			selection--;
			if (selection < 0) {
				selection = count - 1;
			}
			return true;
		}
		if (isPressed(1)) {
			selection++;
			if (selection >= count) {
				selection = 0;
			}
			return true;
		}
		return true;
	}

	/**
	 * One step per press and only while no scroll runs; at either end the selection is put back
	 * and no animation starts, so the list does not wrap.
	 */
	public void handleListScroll(int count) {
		if (!listScrolling) {
			// Recorded before moving, so the scroll animation starts from the old layout.
			previousSelection = selection;
			if (isPressed(1)) {
				scrollingDown = false;
				scrollFrames = scrollUpFrames;
				scrollFrameIndex = 0;
				selection--;
				if (selection >= 0) {
					listScrolling = true;
					listScrollStep = 0;
					selectSong(selection);
				} else {
					selection++;
					scrollFrames = null;
				}
			} else if (isPressed(2)) {
				scrollingDown = true;
				scrollFrames = scrollDownFrames;
				scrollFrameIndex = 0;
				selection++;
				if (selection < count) {
					listScrolling = true;
					listScrollStep = 0;
					selectSong(selection);
				} else {
					selection--;
					scrollFrames = null;
				}
			}
		}
	}

	public void handleMenuSelect(int item) {
		if (isPressed(1180160)) {
			menuSelection = item;
			switch (item) {
			case 0:
				previousState = state;
				setScreen(39);
				break;
			// Upload mode and returnToMenu are set before the task starts, so the following
			// screens know the list came from this entry.
			case 1:
				returnToMenu = true;
				drumMode = false;
				uploadMode = true;
				setScreen(47);
				networkTask = new NetworkTask(0);
				break;
			case 2:
				networkTask = new NetworkTask(0);
				setScreen(52);
				break;
			case 3:
				Display.getDisplay(AppContext.midlet).setCurrent(new HelpForm(0));
				break;
			// Toggles music and starts or stops the menu track to match.
			case 4:
				if (musicEnabled) {
					musicEnabled = false;
					stopMusic();
					break;
				}
				musicEnabled = true;
				playMusic(0);
				break;
			case 5:
				setScreen(18);
				break;
			case 6:
				setScreen(22);
				break;
			case 7:
				setScreen(6);
				break;
			case 8:
				setScreen(99);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Full when moving the tail would meet the head, and the snapshot is then dropped: with head 0
	 * and tail 5 the queue is full.
	 */
	public static boolean queueKey(int keys) {
		if ((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}
		keyQueue[keyQueueTail] = keys;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	/**
	 * Returns the oldest snapshot, or the live keyState when none is queued, so held keys stay
	 * held between events.
	 */
	public static int pollKey() {
		if (keyQueueTail == keyQueueHead) {
			return keyState;
		}
		int keys = keyQueue[keyQueueHead];
		keyQueueHead = (keyQueueHead + 1) % 6;
		return keys;
	}

	/**
	 * Edges against the previous frame: held 0011 and new 0110 give pressed 0100 and released
	 * 0001.
	 */
	public static void updateKeys() {
		int keys = pollKey();
		pressedKeys = ~heldKeys & keys;
		releasedKeys = heldKeys & ~keys;
		heldKeys = keys;
		tapTimer++;
		if (pressedKeys != 0) {
			// A double tap is the same pressed set again within fewer than four frames; it then
			// clears lastPressKeys, so a third press starts a new count.
			if (lastPressKeys != 0 && tapTimer < 4 && lastPressKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastPressKeys = 0;
			} else {
				tapTimer = 0;
				doubleTapKeys = 0;
				lastPressKeys = pressedKeys;
			}
		} else if (doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}
	}

	public static boolean anyKeyPressed() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when any bit of mask was newly pressed this frame, so a combined mask accepts any of
	 * its keys.
	 */
	public static boolean isPressed(int mask) {
		if ((pressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Queuing a snapshot on each event lets a press and release inside one frame still show as a
	 * press on some frame.
	 */
	public void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keyState |= mask;
		queueKey(keyState);
	}

	public void keyReleased(int keyCode) {
		keyState &= ~keyToMask(keyCode);
		queueKey(keyState);
	}

	/**
	 * 将按键码转换为按键位：1 上、2 下、4 左、8 右、16-8192 数字键 0-9、
	 * 65536 左软键、131072 右软键、1048576 确定键。
	 */
	public static int keyToMask(int keyCode) {
		// Negative device codes, small positive codes and the MIDP KEY_ constants all map into one
		// bit layout; KEY_STAR and KEY_POUND act as the left and right soft keys, and unknown
		// codes give 0, which leaves keyState unchanged.
		switch (keyCode) {
		case -22:
		case -7:
		case 22:
		case KEY_POUND:
			return 131072;
		case -21:
		case -6:
		case 21:
		case KEY_STAR:
			return 65536;
		case -5:
		case 20:
			return 1048576;
		case -4:
		case 5:
			return 8;
		case -3:
		case 2:
			return 4;
		case -2:
		case 6:
			return 2;
		case -1:
		case 1:
			return 1;
		case KEY_NUM0:
			return 16;
		case KEY_NUM1:
			return 32;
		case KEY_NUM2:
			return 64;
		case KEY_NUM3:
			return 128;
		case KEY_NUM4:
			return 256;
		case KEY_NUM5:
			return 512;
		case KEY_NUM6:
			return 1024;
		case KEY_NUM7:
			return 2048;
		case KEY_NUM8:
			return 4096;
		case KEY_NUM9:
			return 8192;
		default:
			return 0;
		}
	}

	/**
	 * One stage per call, repeated every frame: 0 loads images, 19 reads sprite types, 60 onwards
	 * loads gli files, and 100 binds the UI sprite and moves to the title screen; the counts
	 * between are idle frames for the spinner. A stage that throws is logged and repeated on the
	 * next frame.
	 */
	public int loadStep(int stage) {
		try {
			if (loadProgress < 1) {
				loadImages();
				loadProgress = 1;
			} else if (loadProgress < 19) {
				loadProgress++;
			} else if (loadProgress == 19) {
				// load sprite type
				resourceStream = new DataInputStream(this.getClass()
						.getResourceAsStream("/a"));

				// The "/a" layout is an unsigned short count, then count pairs of a flag byte and
				// a long key, then for each type either an int of attributes when it is shared, or
				// an unsigned short followed by Sprite2 data.
				spriteTypeCount = resourceStream.readUnsignedShort();
				spriteTypeFlags = new byte[spriteTypeCount];
				Sprite2.typeKeys = new long[spriteTypeCount];
				for (int i = 0; i < spriteTypeCount; i++) {
					spriteTypeFlags[i] = resourceStream.readByte();
					Sprite2.typeKeys[i] = resourceStream.readLong();
				}
				spriteTypes = new Sprite2[spriteTypeCount];

				Sprite2.typeAttrs = new int[spriteTypeCount];
				for (int i = 0; i < spriteTypeCount; i++) {
					// A shared type takes the low 7 bits of its flag as the index of another type,
					// which must come earlier to be loaded already.
					if ((spriteTypeFlags[i] & 0x80) != 0) {
						// 共享另一类型的数据
						spriteTypes[i] = spriteTypes[spriteTypeFlags[i] & 0x7f];
						Sprite2.typeAttrs[i] = resourceStream.readInt();
					} else {
						resourceStream.readUnsignedShort();
						Sprite2 s = new Sprite2();
						spriteTypes[i] = s;
						s.load(resourceStream, i);
						Sprite2.typeAttrs[i] = s.attributes;
					}
				}

				resourceStream.close();
				resourceStream = null;
				loadProgress++;
			} else if (loadProgress < 60) {
				loadProgress++;
			} else if (loadProgress < 60 + gliFiles.length) {
				// Loads one gli file per frame, for progress values 60 to 60 + gliFiles.length -
				// 1.
				loadGli(loadProgress - 60);
				loadProgress++;
			} else if (loadProgress < 100) {
				loadProgress = 100;
			} else if (loadProgress == 100) {
				initUiSprite();
				setScreen(26);
			}
			System.gc();
			DebugLog.trace("loading level " + loadProgress + "%, : ");
		} catch (Exception e) {
			DebugLog.error(e);
		}
		return loadProgress;
	}

	/**
	 * Each index is created, loaded, offset and prepared only once.
	 */
	private static void loadGli(int index) {
		if (gliFiles[index] == null) {
			gliFiles[index] = new GliFile();
			gliFiles[index].load(gliPaths[index]);
			gliFiles[index].setOffset(0, 0);
			gliFiles[index].prepare();
		}
		DebugLog.info("loadGli : " + index);
	}

	/**
	 * Combines length bytes big-endian: {0x01, 0x02} gives 258; with more than four bytes the high
	 * ones are shifted out.
	 */
	public static int readBits(byte[] src, int offset, int length,
			boolean fixedWidth) {
		int ret = 0;
		for (int i = 0; i < length; i++) {
			ret = ret << 8 | src[offset + i] & 0xFF;
		}
		return ret;
	}

	/**
	 * Acts only when music is enabled and a different id is asked for; every id plays midiPath,
	 * and any failure leaves the game silent.
	 */
	public void playMusic(int soundId) {
		if (musicEnabled) {
			try {
				if (currentMusicId != soundId) {
					stopMusic();
					currentMusicId = soundId;
					player = Manager.createPlayer(this.getClass()
							.getResourceAsStream(midiPath), "audio/midi");
					player.prefetch();
					volumeControl = (VolumeControl) player.getControl("VolumeControl");
					if (volumeControl != null) {
						volumeControl.setLevel(musicVolume);
					}
					// A loop count of -1 repeats the menu track until it is stopped.
					player.setLoopCount(-1);
					player.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resetting currentMusicId lets the next playMusic create a new player; errors are ignored.
	 */
	public void stopMusic() {
		try {
			if (player != null) {
				currentMusicId = -1;
				player.stop();
				player.close();
			}
		} catch (Exception ex) {
		}
	}

	public static byte readSignedByte(DataInputStream dis) throws Exception {
		return dis.readByte();
	}

	public static int readUnsignedByte(DataInputStream dis) throws Exception {
		return dis.readByte() & 0xFF;
	}

	/**
	 * Big-endian: bytes 0x01, 0x02 give 258, with no sign.
	 */
	public static int readUnsignedShort(DataInputStream dis) throws Exception {
		return (0xFF & dis.readByte()) << 8 | (0xFF & dis.readByte());
	}

	/**
	 * The sign comes from the high byte: 0xFF, 0xFE give -2.
	 */
	public static short readShort(DataInputStream dis) throws Exception {
		return (short) ((dis.readByte() << 8) | (0xFF & dis.readByte()));
	}

	public static int readInt(DataInputStream dis) throws Exception {
		return ((dis.readByte() & 0xFF) << 24)
				| ((dis.readByte() & 0xFF) << 16)
				| ((dis.readByte() & 0xFF) << 8) | (dis.readByte() & 0xFF);
	}

	/**
	 * Returns -1 for a null buffer, a range past its end, or a failed read partway through,
	 * leaving the bytes already copied; otherwise it returns length.
	 */
	public static int readBytes(DataInputStream inputStream, byte[] buf,
			int offset, int length) throws Exception {
		if (buf == null || offset + length > buf.length)
			return -1;
		int cnt = 0;
		while (cnt < length) {
			try {
				buf[offset + cnt++] = inputStream.readByte();

			} catch (Exception e) {
				return -1;
			}
		}
		return cnt;
	}

	/**
	 * The first save writes the flags record with count 1 and slot 1 used, then the song as record
	 * 2, and its difficulty at byte 4.
	 */
	public static void saveSong(byte[] b) throws Exception {
		RecordStore rs = null;
		InputStream stream = null;
		try {
			rs = RecordStore.openRecordStore("musicDJ", true);
			if (rs.getNumRecords() == 0) {
				recordFlags[0] = 1;
				recordFlags[1] = 1;

				rs.addRecord(recordFlags, 0, recordFlags.length);
				rs.addRecord(b, 0, b.length);
				saveDifficulty(0, songDifficulties[downloadIndex]);
			} else {
				// Later saves take the first free slot from 1 to 30; when all are used the song is
				// silently not saved.
				int recordID = 1;
				rs.getRecord(1, recordFlags, 0);
				for (; recordID <= 30; recordID++) {
					if (recordFlags[recordID] == 0) {
						recordFlags[recordID] = 1;
						break;
					}
				}
				if (recordID > 30) {// 没空间存
					if (stream != null) {
						stream.close();
					}
					rs.closeRecordStore();
					return;
				} else {
					// The count byte and slot flag are written before the song itself.
					recordFlags[0]++;

					rs.setRecord(1, recordFlags, 0, recordFlags.length);

					// A slot past the existing records is appended, and getNumRecords() - 2 then
					// gives slot minus 1 when the records are contiguous; a reused slot overwrites
					// record slot+1.
					if (recordID >= rs.getNumRecords()) {
						// 存歌
						rs.addRecord(b, 0, b.length);
						// 存难度
						saveDifficulty(rs.getNumRecords() - 2, songDifficulties[downloadIndex]);
					} else {
						// 存歌
						rs.setRecord(recordID + 1, b, 0, b.length);
						// 存难度
						saveDifficulty(recordID + 1 - 2, songDifficulties[downloadIndex]);
					}
				}
			}
			if (stream != null) {
				stream.close();
			}
			rs.closeRecordStore();
		} catch (RecordStoreFullException ex) {
			// A full store is closed quietly: the song is not saved and the caller gets no
			// exception.
			try {
				if (stream != null) {
					stream.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex1) {
			}
		} catch (Exception ex2) {
			// the download is not saved: the store is closed and the task fails
			if (rs != null) {
				rs.closeRecordStore();
			}
			throw ex2;
		}
	}

	/**
	 * Loads a bundled or stored song, parses it, starts the player once and marks songStartTime;
	 * any failure is printed and the store is closed.
	 */
	public void startSong(int id) {
		RecordStore rs = null;
		try {
			byte[] b;
			rs = RecordStore.openRecordStore("musicDJ", true);
			// Ids 0 to 3 read the bundled files music1.txt to music4.txt.
			if (id < 4) {
				String s = "music" + (id + 1) + ".txt";
				InputStream stream = this.getClass()
						.getResourceAsStream(s);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int theChar;
				while ((theChar = stream.read()) != -1) {
					buffer.write(theChar);
				}
				b = buffer.toByteArray();
				stream.read(b);
				stream.close();
			} else {
				// Stored id k maps to the (k-3)th used slot in increasing order, matching
				// loadSongTitles: id 4 is the first used slot, read from record slot+1.
				int m = 0;
				int recordID;
				for (recordID = 1; recordID <= 30; recordID++) {
					if (recordFlags[recordID] == 1) {
						m++;
						if (id - 4 + 1 == m) {
							break;
						}
					}
				}
				b = new byte[rs.getRecordSize(recordID + 1)];
				rs.getRecord(recordID + 1, b, 0);
			}
			// 数据依次为：标题、节奏表、midi
			int offset = 0;
			// The blob is a 2-byte title length with the title, a 2-byte timing length with the
			// timing table, and MIDI data to the end.
			byte[] titleBytes = new byte[(b[offset] << 8)
					+ (b[offset + 1] & 0xff)];

			offset += 2;
			System.arraycopy(b, offset, titleBytes, 0, titleBytes.length);
			ByteArrayInputStream bis = new ByteArrayInputStream(titleBytes);
			// readUTF reads its own 2-byte length at the start of titleBytes.
			String titleString = new DataInputStream(bis).readUTF();

			// The name before '&' scrolls in the strip from x 5 to 95 at the top.
			startMarquee(titleString.substring(0, titleString.indexOf("&")),
					95, 5, 12 - fontHeight / 2);

			offset = offset + titleBytes.length;
			byte[] timingBytes = new byte[((b[offset] & 0xff) << 8)
					+ (b[offset + 1] & 0xff)];
			offset += 2;
			System.arraycopy(b, offset, timingBytes, 0, timingBytes.length);

			// Four big-endian bytes per note.
			int noteCount = timingBytes.length / 4;
			noteTimes = new int[noteCount];
			for (int i = 0; i < noteCount; i++) {
				noteTimes[i] = ((timingBytes[i * 4] & 0xff) << 24)
						+ ((timingBytes[i * 4 + 1] & 0xff) << 16)
						+ ((timingBytes[i * 4 + 2] & 0xff) << 8)
						+ (timingBytes[i * 4 + 3] & 0xff);
			}

			offset = offset + timingBytes.length;// 开始写midi;

			byte[] musicArray = new byte[b.length - offset];
			System.arraycopy(b, offset, musicArray, 0, musicArray.length);

			player = Manager.createPlayer(new ByteArrayInputStream(musicArray),
					"audio/midi");

			player.prefetch();
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null) {
				// With music off the song still plays at level 0, and the notes still follow
				// songStartTime.
				if (musicEnabled) {
					volumeControl.setLevel(musicVolume);
				} else {
					volumeControl.setLevel(0);
				}
			}
			// The song plays once; the end of play is decided by updateNotes, not by the player.
			player.setLoopCount(1);
			player.start();
			// Taken after start, so note times count from when playback began.
			songStartTime = System.currentTimeMillis();
			rs.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				rs.closeRecordStore();
			} catch (Exception closed) {
			}
		}

	}

	/**
	 * 加载音乐标题
	 */
	public static void loadSongTitles() {
		// The array holds four bundled songs, the stored count, and a final download entry;
		// bundled titles are read from the first 500 bytes of each file.
		loadDifficulties();
		try {
			RecordStore rs = RecordStore.openRecordStore("musicDJ", true);
			if (rs.getNumRecords() == 0) {
				songTitles = new String[4 + 1];
			} else {
				rs.getRecord(1, recordFlags, 0);
				songTitles = new String[4 + recordFlags[0] + 1];
			}
			// the last entry downloads new songs
			songTitles[songTitles.length - 1] = "下载新歌曲";
			for (int i = 1; i < 5; i++) {
				try {
					InputStream stream = AppContext.canvas
							.getClass().getResourceAsStream("music" + i + ".txt");

					byte[] b = new byte[500];
					stream.read(b);

					byte[] titleBytes = new byte[(b[0] << 8)
							+ (b[1] & 0xff)];
					System.arraycopy(b, 2, titleBytes, 0, titleBytes.length);
					ByteArrayInputStream bis = new ByteArrayInputStream(
							titleBytes);
					DataInputStream dis = new DataInputStream(bis);
					songTitles[i - 1] = dis.readUTF();

					stream.close();
				} catch (IOException e) {
				}
			}

			int recordID = 1;
			// Walks the used slots in increasing order, the same mapping startSong and deleteSong
			// use.
			for (int i = 4; i < songTitles.length - 1; i++) {
				try {
					while (recordID <= 30 && recordFlags[recordID] != 1) {
						recordID++;
					}
					byte[] b = new byte[rs.getRecordSize(recordID + 1)];
					rs.getRecord(recordID + 1, b, 0);

					byte[] titleBytes = new byte[(b[0] << 8)
							+ (b[1] & 0xff)];
					System.arraycopy(b, 2, titleBytes, 0,
							titleBytes.length);
					ByteArrayInputStream bis = new ByteArrayInputStream(
							titleBytes);
					DataInputStream dis = new DataInputStream(bis);
					songTitles[i] = dis.readUTF();
					recordID++;
				} catch (IOException e) {
				}
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
		}

	}

	public void deleteSong(int id) {
		try {
			// Ids below 4 are bundled songs and are not deleted.
			if (id < 4) {
				selectSong(0);
				return;
			}
			if (id == songTitles.length - 0) {
				selectSong(0);
				return;
			}

			// Stored id k frees the (k-3)th used slot: its flag is cleared, the count drops, the
			// flags record is rewritten and the slot's difficulty byte is set to 0; the song
			// record stays until a later save reuses the slot.
			RecordStore rs = RecordStore.openRecordStore("musicDJ", true);
			int m = 0;
			for (int recordID = 1; recordID <= 30; recordID++) {
				if (recordFlags[recordID] == 1) {
					m++;
					if (id - 4 + 1 == m) {
						recordFlags[0]--;
						recordFlags[recordID] = 0;

						rs.setRecord(1, recordFlags, 0,
								recordFlags.length);

						saveDifficulty(recordID - 1, (byte) 0);
						loadSongTitles();
						selectSong(0);
						break;
					}
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Splits the title at '&' into the shown name and a hint without the final character:
	 * "abc&defg" shows "abc" with hint "def".
	 */
	public static void selectSong(int id) {
		String tempTitle;
		int ampersandIndex = songTitles[id].indexOf("&");

		if (ampersandIndex == -1) {
			tempTitle = songTitles[id];

			// A title without '&' gets the network hint only for the last row, the download entry,
			// and no hint otherwise.
			if (id == songTitles.length - 1) {
				hintText = "系统提示时，请选择WAP OVER GPRS。首次连接网络时，请稍候。";
			} else {
				hintText = "";
			}
		} else {
			tempTitle = songTitles[id].substring(0, ampersandIndex);
			hintText = songTitles[id].substring(
					(ampersandIndex + 1), (songTitles[id].length() - 1));
		}
		songTitle = tempTitle;

		// Titles longer than three bytes in the default encoding scroll through a marquee between
		// x 33 and 120.
		if (tempTitle.getBytes().length > 3) {
			titleScrolls = true;
			String s = String.valueOf(id + 1);
			startMarquee(s + ". " + tempTitle, 120, 33, 110 - fontHeight / 2);
		} else {
			titleScrolls = false;
		}
		startHintScroll();
	}

	/**
	 * 游戏开始初始化
	 */
	private void initGame() {
		perfectMin = (short) (judgeLineY - judgeRange);
		perfectMax = (short) (judgeLineY + judgeRange);
		goodMin = (short) (judgeLineY - judgeRange * 2);
		goodMax = (short) (judgeLineY + judgeRange * 2);
		hitMin = (short) (judgeLineY - judgeRange * 3);
		hitMax = (short) (judgeLineY + judgeRange * 3);

		long fallDistance = 155L;

		// 155 is the drop from spawn y 22 to the judge line; 155/5 = 31 exactly, so 31 + 3 = 34
		// frames times 80 ms gives 2,720,000 µs of lead.
		noteLeadTime = (fallDistance % fallSpeed == 0L ? fallDistance / fallSpeed + 3L
				: fallDistance / fallSpeed + 4L) * 80L * 1000L;// 微秒

		score = 0;
		for (int i = 0; i < statCount; i++) {
			hitStats[i] = 0;
		}
		combo = 0;
		streak = 0;

		lastLane = -1;
		lastResult = -1;
		judgeShown = false;
		comboShown = false;

		hitRegistered = false;

		noteIndex = 0;
		leftCursor = 0;
		middleCursor = 15;
		rightCursor = 30;

		// Clears every note slot and resets the lane cursors before creating the three pad
		// sprites.
		for (int k = 0; k < 45; k++) {
			noteActive[k] = false;
		}
		createPads();

	}

	/**
	 * Pads sit at each lane's x and y 169; triggerId matches the lane numbers that handleLaneKeys
	 * stores in Sprite.currentTrigger.
	 */
	public void createPads() {
		Sprite.create(0, 0, laneX[0] << 8, 43264, false).triggerId = 0;
		Sprite.create(0, 2, laneX[1] << 8, 43264, false).triggerId = 1;
		Sprite.create(0, 4, laneX[2] << 8, 43264, false).triggerId = 2;
	}

	/**
	 * 游戏中的数据更新
	 */
	private void updateNotes() {
		// Spawns at most one note per frame. A value such as 78809571 means lane 1 at 7,880,957
		// µs, spawned once elapsed time reaches 7,880,957 - 2,720,000 = 5,160,957 µs, about 5.16
		// s.
		if (noteIndex < noteTimes.length) {
			if (songStartTime != 0L && (frameStartTime - songStartTime) * 1000L >= noteTimes[noteIndex] / 10 - noteLeadTime) {
				// 末位数字表示轨道
				switch (noteTimes[noteIndex] % 10) {
				case 1:
					spawnLeftNote();
					break;
				case 2:
					spawnMiddleNote();
					break;
				case 3:
					spawnRightNote();
					break;
				// A last digit other than 1 to 3 spawns nothing but still uses up the entry.
				default:
					break;
				}
				noteIndex++;
			}

		} else if ((frameStartTime - songStartTime) * 1000L >= noteTimes[noteTimes.length - 1] / 10 - noteLeadTime + 8000000L) {
			// Once every note is spawned, play waits 8,000,000 µs (8 s) past the last spawn time,
			// then stops the player and shows the results.
			try {
				player.stop();
			} catch (MediaException e) {
			}
			player.close();
			setScreen(34);
		}

		// Keys are judged after spawning, and drum mode then scores any note in the perfect
		// window.
		handleLaneKeys();

		if (drumMode) {
			checkLeftHold();
			checkMiddleHold();
			checkRightHold();
		}
	}

	/**
	 * Key 1 or left hits the left lane, key 2 or up the middle, and key 3 or right the right lane,
	 * with one lane per frame in that priority.
	 */
	public void handleLaneKeys() {
		if (isPressed(32) || isPressed(4)) {
			hitLeftLane();
			Sprite.currentTrigger = 0;
		} else if (isPressed(64) || isPressed(1)) {
			hitMiddleLane();
			Sprite.currentTrigger = 1;
		} else if (isPressed(128) || isPressed(8)) {
			hitRightLane();
			Sprite.currentTrigger = 2;
		} else {
			Sprite.currentTrigger = -1;
		}
	}

	private void spawnLeftNote() {// 为左侧

		// Writes at the cursor whether or not that slot still holds a falling note; lanes cycle
		// through slots 0 to 13, 15 to 28 and 30 to 43, and notes start at y 22.
		noteX[leftCursor] = laneX[0];

		noteY[leftCursor] = 22;
		noteActive[leftCursor] = true;

		noteHittable[leftCursor] = true;

		leftCursor++;
		if (leftCursor >= 14) {
			leftCursor = 0;
		}

	}

	private void spawnMiddleNote() {// 为中间
		noteX[middleCursor] = laneX[1];
		noteY[middleCursor] = 22;

		noteActive[middleCursor] = true;

		noteHittable[middleCursor] = true;

		middleCursor++;
		if (middleCursor >= 29) {
			middleCursor = 15;
		}
	}

	private void spawnRightNote() {// 为右侧
		noteX[rightCursor] = laneX[2];
		noteY[rightCursor] = 22;
		noteActive[rightCursor] = true;

		noteHittable[rightCursor] = true;

		rightCursor++;
		if (rightCursor >= 44) {
			rightCursor = 30;
		}
	}

	/**
	 * 刷新背景
	 */
	public void drawGameBackground() {
		gc.drawImage(gameImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 刷新三条触摸板
	 */
	public void drawPads() {
		// Highlights the lane whose key was pressed this frame, at y 35.
		int q = 12;

		if (isPressed(32) || isPressed(4)) {
			gc.drawImage(laneHighlights[0], laneX[0], 23 + q,
					Graphics.TOP | Graphics.LEFT);

		} else if (isPressed(64) || isPressed(1)) {
			gc.drawImage(laneHighlights[1], laneX[1], 23 + q,
					Graphics.TOP | Graphics.LEFT);

		} else if (isPressed(128) || isPressed(8)) {
			gc.drawImage(laneHighlights[2], laneX[2], 23 + q,
					Graphics.TOP | Graphics.LEFT);

		}

	}

	/**
	 * 刷新游戏中的节奏图片
	 */
	public void drawNotes() {
		for (int k = 0; k < 45; k++) {
			if (noteActive[k]) {
				int index;
				if (k < 15) {
					index = 0;
				} else if (k < 30) {
					index = 1;
				} else {
					index = 2;
				}
				// Notes at y 182 or lower are no longer drawn, but they keep falling until missY.
				if (noteY[k] < 182) {
					gc.drawImage(noteImages[index],
							noteX[k], noteY[k], Graphics.TOP | Graphics.LEFT);
				}
			}
		}

	}

	/**
	 * 执行下落和出边框操作
	 */
	private void moveNotes() {
		for (int k = 0; k < 45; k++) {
			if (noteActive[k]) {
				moveNote(k);
			}
		}
	}

	private void moveNote(int k) {
		// From y 22 a note reaches 192 after 34 moves.
		if (noteY[k] < missY) {
			noteY[k] += fallSpeed;
			return;
		}
		// An active note at missY counts as missed and ends the streak and the combo.
		noteActive[k] = false;
		hitStats[3]++; // 漏音符
		streak = 0;
		combo = 0;
		showJudgement(3);
	}

	private void hitLeftLane() {
		// Scans the lane's slots in index order and scores the first note the judge classifies;
		// results 0 and -1 skip to the next slot. Each score adds a hit effect at the lane's x and
		// y 177 (45312 >> 8).
		for (int k = 0; k < 15; k++) {
			int status;
			if ((status = judgeHit(k)) == 2) {

				showJudgement(0);
				Sprite.create(0, 22, hitEffectX[0] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
			if (status == 1) {

				showJudgement(1);
				Sprite.create(0, 22, hitEffectX[0] << 8, 45312, false);
				hitStats[1]++;
				noteActive[k] = false;
				return;
			}
			if (status == -2) {
				showJudgement(2);
				Sprite.create(0, 22, hitEffectX[0] << 8, 45312, false);
				hitStats[2]++;
				noteActive[k] = false;
				return;
			}
		}
	}

	private void hitMiddleLane() {
		for (int k = 15; k < 30; k++) {
			int status;
			if ((status = judgeHit(k)) == 2) {

				showJudgement(0);
				Sprite.create(0, 22, hitEffectX[1] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
			if (status == 1) {

				showJudgement(1);
				Sprite.create(0, 22, hitEffectX[1] << 8, 45312, false);
				hitStats[1]++;
				noteActive[k] = false;
				return;
			}
			if (status == -2) {
				showJudgement(2);
				Sprite.create(0, 22, hitEffectX[1] << 8, 45312, false);
				hitStats[2]++;
				noteActive[k] = false;
				return;
			}
		}
	}

	private void hitRightLane() {
		for (int k = 30; k < 45; k++) {
			int status;
			if ((status = judgeHit(k)) == 2) {

				showJudgement(0);
				Sprite.create(0, 22, hitEffectX[2] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
			if (status == 1) {

				showJudgement(1);
				Sprite.create(0, 22, hitEffectX[2] << 8, 45312, false);
				hitStats[1]++;
				noteActive[k] = false;
				return;
			}
			if (status == -2) {
				showJudgement(2);
				Sprite.create(0, 22, hitEffectX[2] << 8, 45312, false);
				hitStats[2]++;
				noteActive[k] = false;
				return;
			}
		}
	}

	public void checkLeftHold() {
		// Drum mode only: scores the first note in the perfect window without a key, as a perfect.
		for (int k = 0; k < 15; k++) {
			if (judgeHold(k) == 2) {

				showJudgement(0);

				Sprite.create(0, 22, hitEffectX[0] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
		}

	}

	public void checkMiddleHold() {
		for (int k = 15; k < 30; k++) {
			if (judgeHold(k) == 2) {

				showJudgement(0);
				Sprite.create(0, 22, hitEffectX[1] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
		}
	}

	public void checkRightHold() {
		for (int k = 30; k < 45; k++) {
			if (judgeHold(k) == 2) {

				showJudgement(0);
				Sprite.create(0, 22, hitEffectX[2] << 8, 45312, false);
				hitStats[0]++;
				noteActive[k] = false;
				return;
			}
		}
	}

	/**
	 * 返回 2：音符在最佳区内；0：不在；-1：音符不可判定。
	 */
	public int judgeHold(int nu) {
		// Only the perfect window counts; a scored note is deactivated and extends the streak, and
		// the combo rises from the fifth note on.
		if (noteActive[nu] && noteHittable[nu]) {
			int ret = 0;

			if (noteY[nu] > perfectMin && noteY[nu] < perfectMax) {
				ret = 2;

				noteActive[nu] = false;
				noteHittable[nu] = false;
				streak++;
				if (streak >= 5) {
					combo++;
					if (combo > hitStats[4]) {
						hitStats[4] = combo;
					}
				}

			}
			return ret;
		}
		return -1;
	}

	/**
	 * 返回 2：最佳区；1：良好区；-2：判定区内但偏离过多；0：不在判定区；-1：音符不可判定。
	 */
	private int judgeHit(int nu) {
		// Notes sit at y = 22 + 5n, so y 177 is perfect, 172 and 182 are good, and 167 and 187 are
		// poor; any other y returns 0.
		if (noteActive[nu] && noteHittable[nu]) {
			int ret = 0;
			if (noteY[nu] > hitMin && noteY[nu] < hitMax) {
				if (noteY[nu] > goodMin && noteY[nu] < goodMax) {

					if (noteY[nu] > perfectMin && noteY[nu] < perfectMax) {
						ret = 2;

						noteActive[nu] = false;
						noteHittable[nu] = false;
						streak++;
						if (streak >= 5) {
							combo++;
							if (combo > hitStats[4]) {
								hitStats[4] = combo;
							}
						}
					} else {
						ret = 1;

						noteActive[nu] = false;
						noteHittable[nu] = false;
						streak++;
						if (streak >= 5) {
							combo++;
							if (combo > hitStats[4]) {
								hitStats[4] = combo;
							}

						}
					}
				} else {

					// A poor hit blocks the note from scoring again and resets the streak and the
					// combo.
					ret = -2;
					noteHittable[nu] = false;

					streak = 0;
					combo = 0;

				}
			}
			return ret;
		}
		return -1;
	}

	/**
	 * "a,b,c" with "," gives {"a","b","c"}; a string without the separator, including an empty
	 * one, gives a single element.
	 */
	public static String[] split(String str, String separator) {
		Vector sequence = new Vector();
		int index = 0;
		int nextindex = str.indexOf(separator);
		while (nextindex < str.length() && nextindex != -1) {
			sequence.addElement(str.substring(index, nextindex));
			index = nextindex + separator.length();
			nextindex = str.indexOf(separator, nextindex
					+ separator.length());
		}
		sequence.addElement(str.substring(index + 1 - separator.length()));

		String[] result = new String[sequence.size()];
		for (int i = 0; i < sequence.size(); i++)
			result[i] = (String) sequence.elementAt(i);
		return result;
	}

	/**
	 * Result -1 shows the spinner and a waiting image; 0 shows select and a done image, except on
	 * state 42, which moves on at once; 1 shows networkMessage centred at y 50.
	 */
	public void drawNetworkStatus() {
		gc.setColor(0xffffff);
		try {
			switch (NetworkTask.resultCode) {
			case -1:
				drawLoadingAnim(88, 90);
				gc.drawImage(netImages[2], (176 - netImages[2]
						.getWidth()) / 2, 200, Graphics.TOP | Graphics.LEFT);
				break;
			case 0:
				if (state != 42) {
					drawSoftKeys(-1, 5);
					gc.drawImage(netImages[0], (176 - netImages[0]
							.getWidth()) / 2, 200, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				inFontMode = true;
				drawText(networkMessage, 0, 88, 50, 1, 2, 80, true, 0, 1, false);
				inFontMode = false;
				drawSoftKeys(-1, 5);
				gc.drawImage(netImages[1], (176 - netImages[1]
						.getWidth()) / 2, 200, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Result 0 leads to the next screen as soon as the upload, score and info screens finish;
	 * state 42 continues at once, and other states wait for the right soft key. Result 1 returns
	 * to the menu on the right soft key.
	 */
	public void handleNetworkResult(int nextState) {
		switch (NetworkTask.resultCode) {
		case 0:
			try {
				// List images are reloaded only when the first one is missing.
				if (listImages[0] == null) {
					for (int i = 0; i < listImages.length; i++) {
						String path = "/" + i + ".png";
						listImages[i] = Image.createImage(path);
					}
				}
			} catch (IOException ex2) {
			}
			if (state == 49) {// 上传
				loadSongTitles();
				selectSong(0);
				setScreen(nextState);
				break;
			}
			if (state == 47) {
				loadSongTitles();
				selectSong(0);
				setScreen(nextState);
				break;
			}
			if (state == 52) {
				setScreen(7);
				Display.getDisplay(AppContext.midlet).setCurrent(new HelpForm(1));
				break;
			}
			if (state != 42) {
				if (isPressed(131072)) {
					setScreen(nextState);
					break;
				}
			} else {
				setScreen(nextState);
			}
			networkMessage = "";
			break;
		case 1:
			if (isPressed(131072)) {
				setScreen(7);
				networkMessage = "";
			}
			try {
				for (int i = 0; i < listImages.length; i++) {
					String path = "/" + i + ".png";
					listImages[i] = Image.createImage(path);
				}
			} catch (IOException ex) {
			}
			break;
		default:
			break;
		}
	}

	public static void saveDifficulty(int id, byte difficulty) {
		try {
			// loadDifficulties closes the store, so it reads before this opens it
			loadDifficulties();
			RecordStore rs = RecordStore.openRecordStore("musicDJDifficulty",
					true);
			// Slot indices map to byte 4 + id, so stored slot 2, saved with id 1, goes to byte 5.
			difficultyRecord[4 + id] = difficulty;
			rs.setRecord(1, difficultyRecord, 0, difficultyRecord.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void loadDifficulties() {
		try {
			// The four bundled difficulties are defaults used only when the store is empty, since
			// reading record 1 overwrites them.
			RecordStore rs = RecordStore.openRecordStore("musicDJDifficulty", true);

			// 内置四首歌的难度
			difficultyRecord[0] = 1;

			difficultyRecord[1] = 2;

			difficultyRecord[2] = 1;

			difficultyRecord[3] = 2;

			if (rs.getNumRecords() == 0) {
				rs.addRecord(difficultyRecord, 0, difficultyRecord.length); // 增加
			} else {
				rs.getRecord(1, difficultyRecord, 0);
			}
			// Zero bytes are dropped while copying: {1,2,1,2,3,0,4} gives {1,2,1,2,3,4}.
			int count = 0;
			for (int i = 0; i < difficultyRecord.length; i++) {
				if (difficultyRecord[i] != 0) {
					count++;
				}
			}
			songDifficulties = new byte[count];
			int s = 0;
			for (int i = 0; i < difficultyRecord.length; i++) {
				if (difficultyRecord[i] != 0) {
					songDifficulties[s] = difficultyRecord[i];
					s++;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 游戏结束动画
	public void drawEndAnimation(Graphics g) {
		// advance reports whether the animation continues; while paused the same frame is redrawn,
		// and after the last frame the animation is released, so paint resumes normal states on
		// the next frame.
		if (!endAnimationActive) {
			return;
		}
		endAnimation.draw(g);
		if (!endAnimationPaused) {
			endAnimationActive = endAnimation.advance();
		}
		if (!endAnimationActive) {
			endAnimation.release();
			endAnimation = null;
		}
	}
}

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Runs the MIDlet in MicroEmulator's Headless, as a player does, and presses its keys. */
public class Phone {
	/**
	 * These are the key codes MicroEmulator sends for the arrows, fire and the soft keys. Other
	 * keys pass their characters, such as '1' or '3'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static void launch() {
		// The system class loader gives the tests the same MusicGameCanvas statics the game uses.
		// With RMS in memory, nothing saved outlives the JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "musicgame.jad", "AppContext" });
		waitFor("the game canvas", () -> AppContext.canvas != null);
	}

	/** From launch to the main menu: skip the splash, any key on the title, 是 on the prompt. */
	public static void launchToMenu() {
		launch();
		waitFor("the title", () -> MusicGameCanvas.state == 26);
		press(FIRE);
		waitFor("the prompt", () -> MusicGameCanvas.state == 54);
		press(LEFT_SOFT);
		waitFor("the menu", () -> MusicGameCanvas.state == 7);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key on the canvas, and waits for the game to read both. */
	public static void press(int keyCode) {
		// The canvas key queue holds six entries. (tail - start + 6) % 6 counts entries added
		// across the wrap: start 5 and tail 1 give 2.
		int tail = staticInt("keyQueueTail");
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		// a soft key adds a third entry: the canvas releases it itself; a form that takes the screen gets the release
		waitFor("the key to be read", () -> (staticInt("keyQueueTail") - tail + 6) % 6 >= 2
				&& staticInt("keyQueueHead") == staticInt("keyQueueTail") || current() != AppContext.canvas);
	}

	/**
	 * Chooses the menu item: turns the wheel down to it and selects it with the right soft key,
	 * which the canvas releases itself when a form takes the screen.
	 */
	public static void choose(int item) {
		waitFor("the menu", () -> MusicGameCanvas.state == 7 && current() == AppContext.canvas);
		for (int turns = 0; MusicGameCanvas.selection != item; turns++) {
			// There are only nine items, so more turns mean the item never came up.
			assertTrue("the wheel turns to item " + item, turns < 9);
			waitFor("the wheel to stop", () -> AppContext.canvas.menuIdle);
			press(DOWN);
		}
		press(RIGHT_SOFT);
	}

	/** On a song list: scrolls to the entry. */
	public static void listTo(int index) {
		for (int steps = 0; MusicGameCanvas.selection != index; steps++) {
			assertTrue("the list scrolls to entry " + index, steps < 40);
			// Each step waits for the scroll to end, and forty steps bound the search.
			press(MusicGameCanvas.selection < index ? DOWN : UP);
			waitFor("the scroll to end", () -> !MusicGameCanvas.listScrolling);
		}
	}

	/** From the menu: 天籁村, the song list, and its last entry, which downloads songs. */
	public static void downloadFromTheSongList() {
		choose(0);
		waitFor("mode select", () -> MusicGameCanvas.state == 39);
		press(FIRE);
		waitFor("the song list", () -> MusicGameCanvas.state == 38);
		listTo(MusicGameCanvas.songTitles.length - 1);
		press(FIRE);
	}

	/** From the menu: settings, and in them the user info form. */
	public static void openUserForm() {
		choose(5);
		waitFor("settings", () -> MusicGameCanvas.state == 18);
		// The user form is the second settings item.
		press(DOWN);
		press(RIGHT_SOFT);
		waitFor("the form", () -> current() instanceof UserInfoForm);
	}

	/** In play: puts one note of the left lane on the judge line and presses 1, between two frames. */
	public static void hitLeftNoteOnTheLine() {
		final MusicGameCanvas game = AppContext.canvas;
		final int hits = game.hitStats[0];
		// Earlier keys are read before the note is set up.
		waitFor("the keys before to be read", () -> staticInt("keyQueueHead") == staticInt("keyQueueTail"));
		onGameThread(() -> {
			// no more notes of the song: this one alone is on the lanes
			setField(game, "noteIndex", (short) ((int[]) field(game, "noteTimes")).length);
			boolean[] active = (boolean[]) field(game, "noteActive");
			java.util.Arrays.fill(active, false);
			active[0] = true;
			((boolean[]) field(game, "noteHittable"))[0] = true;
			((short[]) field(game, "noteY"))[0] = 177;
			game.keyPressed('1');
			game.keyReleased('1');
		});
		// A best hit counts in hitStats[0].
		waitFor("the judgement", () -> game.hitStats[0] == hits + 1);
	}

	/** Chooses the command with that label on the current form. */
	public static void command(String label) throws Exception {
		Displayable shown = current();
		// getCommands is not public, so it is called by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(shown)) {
			if (((Command) c).getLabel().equals(label)) {
				// The command goes through the display, as choosing it on the phone does.
				display().commandAction((Command) c, shown);
				return;
			}
		}
		fail("no command " + label);
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		// Each wait polls every 20 ms and, after 30 s, fails with what it waited for.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	/** A private field of the canvas (owner null for a static one). */
	public static Object field(Object owner, String name) {
		try {
			// Only MusicGameCanvas is searched. A missing field fails the test as an
			// AssertionError.
			Field f = MusicGameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void setField(Object owner, String name, Object value) {
		try {
			Field f = MusicGameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the canvas by its name (owner null for a static one). */
	public static Object invoke(Object owner, String name, Object... args) {
		// The first method with that name and argument count is called, so overloads with the same
		// count cannot be told apart.
		for (Method m : MusicGameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(owner, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Runs the step on the thread that paints the game, between two frames, and waits for it. */
	public static void onGameThread(Runnable step) {
		final Throwable[] error = new Throwable[1];
		final AtomicBoolean done = new AtomicBoolean();
		// callSerially runs the step between paints. A throw is carried back and rethrown on the
		// test thread, where JUnit sees it.
		Display.getDisplay(AppContext.midlet).callSerially(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				error[0] = t;
			}
			done.set(true);
		});
		waitFor("the game thread", done::get);
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	/** Whether the game left that record store open, as MicroEmulator's store manager holds it. */
	public static boolean storeOpen(String name) {
		try {
			Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
			stores.setAccessible(true);
			// For a store never created the lookup gives null and the call fails.
			return ((RecordStoreImpl) ((Hashtable<?, ?>) stores.get(MIDletBridge.getRecordStoreManager())).get(name)).isOpen();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int staticInt(String name) {
		return ((Integer) field(null, name)).intValue();
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in a fresh MicroEmulator headless runner and presses the phone's keys. The game's
 * classes live in the emulator's own class loader, so their fields and methods are reached by name.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public final MIDlet midlet;
	public final Object menu;
	private final DisplayAccess display;

	/** Runs until the menu shows; "--rms", "file" keeps the record stores under user.home for the next start. */
	public Phone(String... options) throws Exception {
		// Emulator arguments: the game's class path and MIDlet class, then the options.
		String[] args = new String[3 + options.length];
		args[0] = "--appclasspath";
		args[1] = "target/classes";
		args[2] = "GMIDlet";
		System.arraycopy(options, 0, args, 3, options.length);
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Waits for both the menu and its state 1, the main menu.
		waitFor("the menu", () -> get(midlet, "menu") != null && (Integer) get(get(midlet, "menu"), "state") == 1);
		menu = get(midlet, "menu");
	}

	/** Removes the record stores that "--rms file" keeps. */
	public static void clearStores() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		// Contents go first, because File.delete leaves a non-empty directory in place. For a
		// plain file listFiles returns null.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/**
	 * Drops the game: its thread spins while paused and would outlive this emulator, and the next
	 * start's destroyApp would save it into that emulator's record stores.
	 */
	public void close() throws Exception {
		Object game = get(menu, "game");
		if (game != null)
			set(game, "stopped", true);
		set(menu, "game", null);
	}

	/** Presses and releases each key, then waits until the MIDlet has handled them. */
	public void press(int... keys) throws Exception {
		for (int k : keys) {
			display.keyPressed(k);
			display.keyReleased(k);
		}
		sync();
	}

	public void hold(int key) throws Exception {
		display.keyPressed(key);
		sync();
	}

	public void release(int key) throws Exception {
		display.keyReleased(key);
		sync();
	}

	public void command(Object command) throws Exception {
		display.commandAction((javax.microedition.lcdui.Command) command, display.getCurrent());
		sync();
	}

	/**
	 * Waits for the events queued so far and for those they queue in turn (a key, the next screen's
	 * show, the last one's hide), or until the MIDlet has ended and the emulator's launcher runs.
	 */
	public void sync() throws Exception {
		// A MIDlet with no context has ended, and a callSerially to it would never run.
		for (int i = 0; i < 3 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(done::countDown);
			// Polls in 10 ms slices, so a MIDlet that ends during the wait also ends it.
			waitFor("the MIDlet's events", () -> done.await(10, TimeUnit.MILLISECONDS) || MIDletBridge.getMIDletContext(midlet) == null);
		}
	}

	public Object current() {
		return display.getCurrent();
	}

	public Object create(String className) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Every wait gives up after 15 seconds with an AssertionError naming what it waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so inherited private fields are found too. The nearest
		// declaration wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}
}

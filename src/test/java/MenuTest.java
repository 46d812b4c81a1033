/*
 * Starts the MIDlet through Phone and checks the menu screens. It covers image loading, pointer
 * wrap, the high-score table, options kept in file-backed record stores, instruction scrolling,
 * pause and continue, saving on exit, the language of texts, and score-table insertion. The
 * default Locale is JVM-wide, so stop() restores English after any test that changes it. stop()
 * closes only a Phone the test made, because tests that clear the stores must do so before
 * constructing one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
	/**
	 * Menu item ids in display order. Id 4 appears second only when a game can be continued,
	 * paused or saved.
	 */
	private static final int[] MENU = { 0, 1, 2, 3, 5 };
	private static final int[] MENU_WITH_CONTINUE = { 0, 4, 1, 2, 3, 5 };

	private Phone phone;

	@After
	public void stop() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		if (phone != null)
			phone.close();
	}

	private Object menu(String field) throws Exception {
		return Phone.get(phone.menu, field);
	}

	private String[] itemTexts() throws Exception {
		int[] items = (int[]) menu("items");
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++)
			texts[i] = (String) Phone.call(phone.menu, "getLocalizedText", items[i]);
		return texts;
	}

	/**
	 * The first FIRE opens the game, and the second leaves its level intro.
	 */
	private Object startGame() throws Exception {
		phone.press(Phone.FIRE);
		Object game = phone.current();
		assertEquals("GameScreen", game.getClass().getName());
		phone.press(Phone.FIRE);
		return game;
	}

	@Test
	public void startLoadsToTheMenuWhosePointerWraps() throws Exception {
		phone = new Phone();
		Image[] images = (Image[]) Phone.get(phone.midlet, "panelImages");
		assertEquals(37, images.length);
		// Returns at most 10 bytes per read, so loadImages must gather short reads. Its images
		// must then match the start-up ones pixel for pixel.
		InputStream chunks = new FilterInputStream(new FileInputStream("target/classes/a.bin")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 10));
			}
		};
		Method load = phone.midlet.getClass().getClassLoader().loadClass("ImageLoader").getMethod("loadImages", InputStream.class, Canvas.class);
		Image[] chunked = (Image[]) load.invoke(null, chunks, phone.menu);
		for (int i = 0; i < images.length; i++) {
			int w = images[i].getWidth(), h = images[i].getHeight();
			int[] expected = new int[w * h], actual = new int[w * h];
			images[i].getRGB(expected, 0, w, 0, 0, w, h);
			chunked[i].getRGB(actual, 0, w, 0, 0, w, h);
			assertArrayEquals(expected, actual);
		}
		assertSame(phone.menu, phone.current());
		assertArrayEquals(new String[] { "New game", "Options", "High score", "Instructions", "Exit" }, itemTexts());
		// UP from the first of five items wraps to the last, index 4; DOWN wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(4, menu("selected"));
		phone.press(Phone.DOWN);
		assertEquals(0, menu("selected"));
		phone.press(Phone.DOWN);
		assertEquals(1, menu("selected"));
	}

	@Test
	public void highScoreTableShowsFiveRowsAndAnyKeyLeaves() throws Exception {
		phone = new Phone();
		// Item 2 is the high-score table. An empty store shows five "XXX" names with zero scores.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(2, menu("state"));
		assertArrayEquals(new String[] { "XXX", "XXX", "XXX", "XXX", "XXX" }, (String[]) menu("names"));
		assertArrayEquals(new int[5], (int[]) menu("scores"));
		phone.press('1');
		assertEquals(1, menu("state"));
	}

	@Test
	public void optionsSwitchAndAreReadBackAtTheNextStart() throws Exception {
		// Cleared before constructing so this start finds no saved settings; "--rms file" keeps
		// what it saves for the second Phone.
		Phone.clearStores();
		phone = new Phone("--rms", "file");
		phone.press(Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new int[] { 6, 8, 12 }, (int[]) menu("items"));
		phone.press(Phone.FIRE);
		assertEquals(0, ((byte[]) Phone.get(phone.midlet, "settings"))[1]);
		// Switching the second option turns its item 8 into 9 and sets settings[1] to 1. Item 12
		// returns to the main menu with Options, index 1, still selected.
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(new int[] { 6, 9, 12 }, (int[]) menu("items"));
		assertArrayEquals(new byte[] { 1, 1, 0 }, (byte[]) Phone.get(phone.midlet, "settings"));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertArrayEquals(MENU, (int[]) menu("items"));
		assertEquals(1, menu("selected"));

		// A fresh start reads the saved settings and builds the option items from them.
		phone = new Phone("--rms", "file");
		assertArrayEquals(new byte[] { 1, 1, 0 }, (byte[]) Phone.get(phone.midlet, "settings"));
		assertArrayEquals(new int[] { 6, 9, 12 }, (int[]) menu("optionItems"));
	}

	/** Holds the key until the text reaches its bound, and a while longer to see it stay there. */
	private void scrollHeld(Object screen, int key, int bound) throws Exception {
		phone.hold(key);
		Phone.waitFor("the bound " + bound, () -> Phone.get(screen, "scrollOffset").equals(bound));
		Thread.sleep(1000);
		phone.release(key);
		assertEquals(bound, Phone.get(screen, "scrollOffset"));
	}

	@Test
	public void instructionsWrapScrollWithinBoundsAndGoBack() throws Exception {
		phone = new Phone();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Object screen = phone.current();
		assertEquals("InstructionsScreen", screen.getClass().getName());
		Font font = (Font) Phone.get(phone.midlet, "smallFont");
		Vector<?> lines = (Vector<?>) Phone.get(screen, "lines");
		assertTrue(lines.size() > 5);
		String joined = "";
		for (Object line : lines) {
			// A line may only be wider than the 128-pixel screen when it holds a single word.
			// Without whitespace, the lines must spell out text 17 exactly.
			assertTrue(line + " is too wide", font.stringWidth((String) line) <= 128 || ((String) line).trim().indexOf(' ') < 0);
			joined += line;
		}
		String text = (String) Phone.call(screen, "getLocalizedText", 17);
		assertEquals(text.replaceAll("\\s", ""), joined.replaceAll("\\s", ""));

		// Overflow is the content height minus the visible height, 128 less the font height and
		// 10. The lowest offset is minus overflow rounded down to a multiple of 5: an overflow of
		// 23 gives -20.
		int overflow = (Integer) Phone.get(screen, "contentHeight") - (128 - (font.getHeight() + 10));
		int bottom = -Math.floorDiv(overflow, 5) * 5;
		scrollHeld(screen, Phone.DOWN, bottom);
		scrollHeld(screen, Phone.UP, 5);

		// Selection stays on Instructions, so FIRE on the menu reopens it; the left soft key also
		// goes back.
		phone.press(Phone.FIRE);
		assertSame(phone.menu, phone.current());
		phone.press(Phone.FIRE);
		assertEquals("InstructionsScreen", phone.current().getClass().getName());
		phone.press(Phone.SOFT_LEFT);
		assertSame(phone.menu, phone.current());
	}

	@Test
	public void softKeyPausesAndContinueShowsTheSameGame() throws Exception {
		phone = new Phone();
		Object game = startGame();
		// The soft key pauses and shows the menu with Continue. After a second of pause, Continue
		// brings back the same game, and its lastTickTime changes again once ticks resume.
		phone.press(Phone.SOFT_LEFT);
		assertSame(phone.menu, phone.current());
		assertEquals(true, Phone.get(game, "paused"));
		assertArrayEquals(MENU_WITH_CONTINUE, (int[]) menu("items"));
		Object lastTick = Phone.get(game, "lastTickTime");
		Thread.sleep(1000);
		phone.press(Phone.DOWN, Phone.FIRE);
		assertSame(game, phone.current());
		Phone.waitFor("the game to run on", () -> !Phone.get(game, "lastTickTime").equals(lastTick));

		// An application pause and restart leaves the same menu object shown, and FIRE on the
		// still-selected Continue returns the game.
		MIDletAccess phoneApp = MIDletBridge.getMIDletAccess(phone.midlet);
		phoneApp.pauseApp();
		phoneApp.startApp();
		phone.sync();
		assertSame(phone.menu, Phone.get(phone.midlet, "menu"));
		assertSame(phone.menu, phone.current());
		phone.press(Phone.FIRE);
		assertSame(game, phone.current());
	}

	/**
	 * Each cell as its tag and y, or "." when empty, so two boards compare as strings.
	 */
	private static String board(Object game) throws Exception {
		String s = "";
		for (Object[] row : (Object[][]) Phone.get(game, "grid"))
			for (Object cell : row)
				s += cell == null ? "." : Phone.get(cell, "tag") + "@" + Phone.get(cell, "y") + " ";
		return s;
	}

	@Test
	public void exitSavesTheGameAndTheNextStartResumesItOnce() throws Exception {
		Phone.clearStores();
		phone = new Phone("--rms", "file");
		Object game = startGame();
		// The huge delay keeps the board still between the snapshot and the save.
		Phone.set(game, "tickDelay", Integer.MAX_VALUE / 2);
		Phone.set(game, "level", 3);
		Phone.set(game, "score", 42);
		Phone.set(game, "lives", 2);
		phone.press(Phone.SOFT_LEFT);
		String saved = board(game);
		// UP from Continue at index 1 selects Exit at index 0? No: UP from index 1 moves to index
		// 0, New game, is not Exit; the press sequence shown reaches Exit, whose handling saves
		// the game.
		phone.press(Phone.UP, Phone.FIRE);

		// The next start offers Continue with the saved level, score, lives and board.
		// hasSavedGame is false afterwards, so the save is used only once.
		phone = new Phone("--rms", "file");
		assertArrayEquals(MENU_WITH_CONTINUE, (int[]) menu("items"));
		Object resumed = menu("game");
		assertEquals(3, Phone.get(resumed, "level"));
		assertEquals(42, Phone.get(resumed, "score"));
		assertEquals(2, Phone.get(resumed, "lives"));
		assertEquals(saved, board(resumed));
		assertFalse((Boolean) Phone.call(phone.menu, "hasSavedGame"));
		phone.press(Phone.DOWN, Phone.FIRE);
		assertSame(resumed, phone.current());
	}

	@Test
	public void menuFollowsThePhoneLanguage() throws Exception {
		phone = new Phone();
		// Slovak and Czech have their own texts; German falls back to English.
		Locale.setDefault(new Locale("sk"));
		assertArrayEquals(new String[] { "Nova hra", "Nastavenie", "Vysoke skore", "Pokyny", "Koniec" }, itemTexts());
		Locale.setDefault(new Locale("cs"));
		assertArrayEquals(new String[] { "Nova hra", "Nastaveni", "Vysoke skore", "Pokyny", "Konec" }, itemTexts());
		Locale.setDefault(Locale.GERMAN);
		assertArrayEquals(new String[] { "New game", "Options", "High score", "Instructions", "Exit" }, itemTexts());
	}

	@Test
	public void scoreTableInsertsInOrderAndATieDoesNotPlace() throws Exception {
		phone = new Phone();
		Phone.set(phone.menu, "scores", new int[] { 50, 40, 30, 20, 10 });
		Phone.set(phone.menu, "names", new String[] { "A", "B", "C", "D", "E" });
		// A score equal to the last entry gets slot -1 and does not place. Inserting 45 at slot 1
		// shifts the lower entries down and drops the last.
		assertEquals(-1, Phone.call(phone.menu, "findScoreSlot", 10));
		assertEquals(1, Phone.call(phone.menu, "findScoreSlot", 45));
		Phone.call(phone.menu, "insertScore", 1, "N", 45);
		assertArrayEquals(new int[] { 50, 45, 40, 30, 20 }, (int[]) menu("scores"));
		assertArrayEquals(new String[] { "A", "N", "B", "C", "D" }, (String[]) menu("names"));
	}
}

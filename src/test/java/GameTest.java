/*
 * Drives the game through the Phone harness. Each test starts a game from the menu and stops its
 * clock, then writes a hand-made board into the game's private grid and row table. It places
 * bubbles with key presses and checks pops, score, vibration, the timer, lives, levels and
 * high-score entry. The helpers share the fields phone and game, so play() must run before any
 * helper that reads the game. tick() makes one tick due at once by backdating lastTickTime, while
 * the huge delay keeps the game from ticking on its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class GameTest {
	/**
	 * Character codes sent as key codes: '4' and '6' move the cursor like LEFT and RIGHT, and '5'
	 * places like FIRE.
	 */
	private static final int KEY_4 = '4', KEY_5 = '5', KEY_6 = '6';

	private Phone phone;
	private Object game;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void stop() throws Exception {
		phone.close();
	}

	/**
	 * Reads a private field of the running game by name; game is null until play() has run.
	 */
	private Object game(String field) throws Exception {
		return Phone.get(game, field);
	}

	private Object cell(int row, int col) throws Exception {
		return ((Object[][]) game("grid"))[row][col];
	}

	/** Starts a game from the menu, past its level intro, with its clock stopped: tick() moves it on by one tick. */
	private void play() throws Exception {
		phone.press(Phone.FIRE);
		game = phone.current();
		assertEquals("GameScreen", game.getClass().getName());
		// State 2 is the level intro shown after the first FIRE. The clock is stopped there,
		// before the second FIRE leaves it for play state 0, so no tick runs between.
		assertEquals(2, game("state"));
		stopClock();
		phone.press(Phone.FIRE);
		assertEquals(0, game("state"));
	}

	private void stopClock() throws Exception {
		// Half of Integer.MAX_VALUE is far beyond any test's run time, so the game never ticks on
		// its own.
		Phone.set(game, "tickDelay", Integer.MAX_VALUE / 2);
	}

	/**
	 * Sets lastTickTime to minus tickDelay, so the delay counts as elapsed at time zero and the
	 * next tick is due at once.
	 */
	private void tick() throws Exception {
		Phone.set(game, "lastTickTime", -(long) (Integer) game("tickDelay"));
	}

	private byte rowY(int row) throws Exception {
		return ((byte[][]) game("rowInfo"))[row][0];
	}

	/**
	 * Stops the clock, waits for the last pop to vanish and lays the board out by hand, one string
	 * a row from the top, rows 11 pixels apart from y 0, odd rows indented: '.' empty, r g b y the
	 * four colours, x red and green, 1 to 4 red with that bonus mode.
	 */
	private void board(String... rows) throws Exception {
		stopClock();
		// A bubble whose kind reads "1" is still popping; the wait keeps this layout from being
		// overwritten by that pop.
		Phone.waitFor("the last pop", () -> !String.join("", kinds((Object[][]) game("grid"))).contains("1"));
		// Holding the game's monitor means code synchronized on the game sees either the old board
		// or the whole new one.
		synchronized (game) {
			byte[][] rowInfo = (byte[][]) game("rowInfo");
			Object[][] grid = (Object[][]) game("grid");
			for (int r = 0; r < 10; r++) {
				// Row r sits at y r*11, and odd rows are shifted 5 pixels right: row 3 sits at y
				// 33, offset 5.
				rowInfo[r][0] = (byte) (r * 11);
				rowInfo[r][1] = (byte) (r % 2 * 5);
				for (int c = 0; c < 10; c++)
					grid[r][c] = r < rows.length ? bubble(rows[r].charAt(c), r, c) : null;
			}
			// Starts the scroll count at zero; timer tests set it to 10 when the next tick must
			// add a row.
			Phone.set(game, "scrollTick", 0);
		}
	}

	/**
	 * The tag comes from the position in " rg b   y", so r is 1, g is 2, b is 4 and y is 8. 'x' is
	 * 3, both red and green. A digit such as '3' gives tag 1 (red) with mode 3. A bubble at row 1,
	 * col 2 gets x 22+5+boardLeft and y 11.
	 */
	private Object bubble(char kind, int row, int col) throws Exception {
		if (kind == '.')
			return null;
		Object b = phone.create("Header");
		int mode = Character.isDigit(kind) ? kind - '0' : 0;
		Phone.set(b, "tag", (byte) (kind == 'x' ? 3 : mode > 0 ? 1 : " rg b   y".indexOf(kind)));
		Phone.set(b, "mode", (byte) mode);
		Phone.set(b, "x", col * 11 + (row % 2 * 5) + (Integer) game("boardLeft"));
		Phone.set(b, "y", row * 11);
		return b;
	}

	/**
	 * One string per row: "." for an empty cell, otherwise the cell's kind field as text.
	 */
	private static String[] kinds(Object[][] cells) throws Exception {
		String[] rows = new String[cells.length];
		for (int r = 0; r < cells.length; r++) {
			rows[r] = "";
			for (Object cell : cells[r])
				rows[r] += cell == null ? "." : Phone.get(cell, "kind");
		}
		return rows;
	}

	/**
	 * Puts a bubble at the head of the queue and places it in column col with key. Returns the
	 * kind of each bubble then on the board, row by row: 0 stays, 1 popped.
	 */
	private String[] place(char kind, int col, int key) throws Exception {
		Object b = bubble(kind, 0, 0);
		((Object[]) game("queue"))[0] = b;
		Phone.set(game, "cursorCol", col);
		// Setting cursorCol does not move cursorRow itself; the game recomputes it, so the wait is
		// for it to match the landing row findTopRow gives.
		Phone.waitFor("the cursor", () -> game("cursorRow").equals(Phone.call(game, "findTopRow", col)));
		// Copies each row array so the snapshot keeps the bubble objects after the game empties
		// popped cells. Their kind fields, read after the press, then show what popped.
		Object[][] cells = new Object[10][];
		for (int r = 0; r < 10; r++)
			cells[r] = ((Object[][]) game("grid"))[r].clone();
		cells[(Integer) game("cursorRow")][col] = b;
		phone.press(key);
		return kinds(cells);
	}

	/**
	 * Counts vibrations by wrapping the emulator's Device in a proxy that forwards every call to
	 * the real device.
	 */
	@Test
	public void playMovesTheCursorPlacesFromTheQueueAndPopsThreeOfAColour() throws Exception {
		final int[] buzzes = { 0 };
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						buzzes[0]++;
					return method.invoke(device, args);
				}));
		play();
		board("gggggggggg", "rr........");
		// From the starting column 5, LEFT gives 4; then '4' gives 3, RIGHT 4, '6' 5. From 0, LEFT
		// wraps to 9, and from 9, RIGHT wraps to 0.
		phone.press(Phone.LEFT);
		assertEquals(4, game("cursorCol"));
		phone.press(KEY_4, Phone.RIGHT, KEY_6);
		assertEquals(5, game("cursorCol"));
		Phone.set(game, "cursorCol", 0);
		phone.press(Phone.LEFT);
		assertEquals(9, game("cursorCol"));
		phone.press(Phone.RIGHT);
		assertEquals(0, game("cursorCol"));

		Object[] queue = (Object[]) game("queue");
		Object next = queue[1];
		// At level 2 the three-red pop scores 6, where the same pop in
		// bonusBubblesLiftFreezeAndMultiply scores 3 at the level play() starts on.
		Phone.set(game, "level", 2);
		assertEquals("111.......", place('r', 2, KEY_5)[1]);
		// Placing shifts the queue, so the old second bubble becomes the head.
		assertSame(next, queue[0]);
		assertEquals(6, game("score"));
		assertEquals(1, buzzes[0]);

		// Only two blues touch, so nothing pops: the placed bubble stays as tag 4, and score and
		// vibrations are unchanged.
		board("gggggggggg", "b.........");
		assertEquals("00........", place('b', 1, Phone.FIRE)[1]);
		assertEquals((byte) 4, Phone.get(cell(1, 1), "tag"));
		assertEquals(6, game("score"));
		assertEquals(1, buzzes[0]);
	}

	/**
	 * Bonus modes 1 to 4 ride on a red in row 1 and act when three reds pop. Mode 1 lifts row 0
	 * from y 0 to -4. Mode 2 freezes the rows. Modes 3 and 4 raise the score.
	 */
	@Test
	public void bonusBubblesLiftFreezeAndMultiply() throws Exception {
		play();
		board("gggggggggg", "1r........");
		Object top = cell(0, 5);
		place('r', 2, Phone.FIRE);
		assertEquals(-4, Phone.get(top, "y"));
		assertEquals(3, game("score"));
		String column = ".....b....";
		// Starting row 0 at -9 makes the lift shift the grid itself: the bottom bubble of the full
		// column moves from row 9 to row 8, and row 9 empties.
		board("gggggbgggg", "1r...b....", column, column, column, column, column, column, column, column);
		((byte[][]) game("rowInfo"))[0][0] = -9;
		Object bottom = cell(9, 5);
		place('r', 2, Phone.FIRE);
		assertSame(bottom, cell(8, 5));
		assertNull(cell(9, 5));

		board("gggggggggg", "2r........");
		place('r', 2, Phone.FIRE);
		assertEquals(true, game("frozen"));
		// While frozen, a tick still finishes the pop but leaves row 2 at y 22. Zeroing
		// freezeStart ends the freeze, and the next tick moves the row one pixel to 23.
		tick();
		Phone.waitFor("the pop", () -> cell(1, 0) == null);
		assertEquals(22, rowY(2));
		Phone.set(game, "freezeStart", 0L);
		Phone.waitFor("the thaw and its tick", () -> rowY(2) == 23);

		Phone.set(game, "level", 2);
		Phone.set(game, "score", 0);
		board("gggggggggg", "3r........");
		place('r', 2, Phone.FIRE);
		// Score is not reset between these two layouts: mode 3 gives 8 at level 2, and mode 4 then
		// adds 10 to reach 18.
		assertEquals(8, game("score"));
		board("gggggggggg", "4r........");
		place('r', 2, Phone.FIRE);
		assertEquals(18, game("score"));

		board("gggggggggg", "rg........");
		// An 'x' counts as red and green, so it pops with both the red and the green beside it.
		assertEquals("111.......", place('x', 2, Phone.FIRE)[1]);
	}

	@Test
	public void timerMovesRowsCostsLivesAndEndsLevels() throws Exception {
		play();
		board("gggggggggg", "r.........");
		Object red = cell(1, 0);
		tick();
		// One tick moves every row and its bubbles down one pixel: row 1 goes from y 11 to 12.
		Phone.waitFor("the rows to move down", () -> rowY(1) == 12 && Phone.get(red, "y").equals(12));
		Phone.set(game, "scrollTick", 10);
		tick();
		// With scrollTick at 10, the tick inserts a new row at y -10 and pushes the red from row 1
		// to row 2.
		Phone.waitFor("a new row", () -> cell(2, 0) == red && rowY(0) == -10);

		Phone.set(game, "level", 3);
		// One row short of levelGoal, the next tick ends the level: state 4 with level 4. FIRE
		// then starts it with 6 colours, a 970 delay and a goal of 220.
		Phone.set(game, "rowsPassed", (Integer) game("levelGoal") - 1);
		tick();
		Phone.waitFor("the next level", () -> game("state").equals(4));
		assertEquals(4, game("level"));
		phone.press(Phone.FIRE);
		assertEquals(0, game("state"));
		assertEquals(6, game("colorCount"));
		assertEquals(970, game("tickDelay"));
		assertEquals(220, game("levelGoal"));

		// Column 0 is filled down to row 9, so the new row pushes it past the bottom. That costs a
		// life (state 1, lives 2), and FIRE restarts play with row 9 cleared.
		String[] column = { "gggggggggg", "g.........", "g.........", "g.........", "g.........", "g.........",
				"g.........", "g.........", "g.........", "g........." };
		board(column);
		Phone.set(game, "scrollTick", 10);
		tick();
		Phone.waitFor("a life lost", () -> game("state").equals(1) && game("lives").equals(2));
		phone.press(Phone.FIRE);
		assertEquals(0, game("state"));
		assertNull(cell(9, 0));

		board(column);
		// With no lives left, the same overflow ends the game: state 3, and the game's thread is
		// marked stopped.
		Phone.set(game, "lives", 0);
		Phone.set(game, "scrollTick", 10);
		tick();
		Phone.waitFor("the game's end", () -> game("state").equals(3) && game("stopped").equals(true));
	}

	@Test
	public void gameOverAsksForANameWhenTheScorePlaces() throws Exception {
		play();
		// Score 15 beats the last entry, 10. The name form's first command stores "ANNA" in fifth
		// place and shows the table, state 2. Record 5 of "bx-hs" holds the score as an int, then
		// the name as UTF.
		Phone.set(phone.menu, "scores", new int[] { 50, 40, 30, 20, 10 });
		Phone.set(phone.menu, "names", new String[] { "A", "B", "C", "D", "E" });
		Phone.set(game, "score", 15);
		Phone.set(game, "state", 3);
		phone.press(Phone.FIRE);
		Object form = phone.current();
		assertEquals("NameEntryForm", form.getClass().getName());
		((TextField) Phone.get(form, "nameField")).setString("ANNA");
		phone.command(((Vector<?>) Phone.call(form, "getCommands")).elementAt(0));
		assertSame(phone.menu, phone.current());
		assertEquals(2, Phone.get(phone.menu, "state"));
		assertArrayEquals(new String[] { "A", "B", "C", "D", "ANNA" }, (String[]) Phone.get(phone.menu, "names"));
		DataInputStream fifth = new DataInputStream(
				new ByteArrayInputStream(RecordStore.openRecordStore("bx-hs", false).getRecord(5)));
		assertEquals(15, fifth.readInt());
		assertEquals("ANNA", fifth.readUTF());

		// Any key leaves the table. A score of 5 does not place, so game over goes straight back
		// to menu state 1.
		phone.press('1');
		play();
		Phone.set(game, "score", 5);
		Phone.set(game, "state", 3);
		phone.press(Phone.FIRE);
		assertSame(phone.menu, phone.current());
		assertEquals(1, Phone.get(phone.menu, "state"));
	}

	/**
	 * Row 2 is not indented, so its col 5 at x 55 touches odd row 1's cols 4 and 5 (x 49 and 60).
	 * The reds in cols 3 and 4 chain and pop; the red in col 6 at x 71 stays.
	 */
	@Test
	public void staggeredRowsNeighbourOnTheirOwnSide() throws Exception {
		play();
		board("gggggggggg", "...rrbr...");
		String[] kinds = place('r', 5, Phone.FIRE);
		assertEquals("...1100...", kinds[1]);
		assertEquals(".....1....", kinds[2]);

		// Placed in odd row 3, col 3 at x 38 touches row 2's col 3 and col 4 (x 33 and 44). The
		// reds in cols 4 and 5 pop; col 2 at x 22 stays.
		board("gggggggggg", "bbbbbbbbbb", "..rbrr....");
		kinds = place('r', 3, Phone.FIRE);
		assertEquals("..0011....", kinds[2]);
		assertEquals("...1......", kinds[3]);
	}

	/**
	 * Popping row 1's cols 0 to 2 takes away both cells holding row 2's col 1. That bubble and the
	 * one below it drop past y 22. Col 5 still hangs from row 1's blue, so it stays.
	 */
	@Test
	public void poppedGapDropsTheBubblesHangingBelowIt() throws Exception {
		play();
		board("gggggggggg", "rr...b....", ".b...b....", ".b........");
		Object hanging = cell(2, 1), held = cell(2, 5);
		place('r', 2, Phone.FIRE);
		Phone.waitFor("the drop", () -> cell(2, 1) == null && cell(3, 1) == null && (Integer) Phone.get(hanging, "y") > 22);
		assertSame(held, cell(2, 5));
	}

	@Test
	public void cursorSkipsAFullColumnInItsDirection() throws Exception {
		play();
		String full = "gggggbgggg", tall = ".....b....";
		// Column 5 is full to row 9, so findTopRow gives 10, one past the last row. The cursor
		// jumps over it both ways and lands on row 1 of col 6.
		board(full, tall, tall, tall, tall, tall, tall, tall, tall, tall);
		assertEquals(10, Phone.call(game, "findTopRow", 5));
		Phone.set(game, "cursorCol", 6);
		phone.press(Phone.LEFT);
		assertEquals(4, game("cursorCol"));
		phone.press(Phone.RIGHT);
		assertEquals(6, game("cursorCol"));
		assertEquals(1, game("cursorRow"));
	}
}

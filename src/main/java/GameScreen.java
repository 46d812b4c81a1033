/*
 * Runs one play session on a 10 by 10 grid whose rows creep down one pixel per tick, with a new
 * row of random blocks entering from the top every rowHeight ticks. A thread started in showNotify
 * calls update about every 50 ms to scroll, animate matched blocks, drop unsupported ones and keep
 * the cursor on a column with room. keyPressed moves the cursor, places the front queued block and
 * runs findConnected twice: first to count whether three linked blocks share a color, then to mark
 * them and apply bonus modes. The key and game threads share grid, rowInfo, queue and
 * fallingBlocks, and several grid methods lock on this. The state field decides which keys act and
 * which overlay paint draws.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable {

	public static final int STATE_PLAYING = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_LEVEL_INTRO = 2;
	public static final int STATE_GAME_OVER = 3;
	public static final int STATE_LEVEL_UP = 4;

	public static final byte MODE_ONE = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_THREE = 3;
	public static final byte MODE_FOUR = 4;

	/**
	 * Ends the run loop; set on game over and again when the player confirms the game-over screen.
	 * While paused, run does not call update.
	 */
	protected volatile boolean stopped = false;
	protected volatile boolean paused = false;

	/**
	 * Indexed [row][col] with row 0 at the top; each non-null cell keeps its own pixel x and y.
	 * kind 0 is a settled block and kind 1 a matched block playing its removal frames, counted in
	 * flags. kind 2 is used only for the front queue block while it slides in.
	 */
	public Header[][] grid = new Header[10][10];
	/**
	 * queue[0] is the block the player places next; queue[1] and queue[2] are previews.
	 */
	private Header[] queue = new Header[3];
	/**
	 * Blocks collected by the count-only pass of findConnected, compared by position;
	 * clearSelection resets it before each placement.
	 */
	private Header[] selection = new Header[3];

	// per row: [0] = y position, [1] = horizontal indent
	public byte[][] rowInfo = new byte[10][2];

	public int stagger = 5;

	/**
	 * Ten 11-pixel cells plus one stagger indent: 10 * 11 + 5 = 115.
	 */
	public int boardWidth = 10 * 11 + stagger;

	public int colorCount;
	/**
	 * Indent given to the next row scrollBoard creates; it alternates between 0 and stagger so
	 * neighbouring rows stay offset.
	 */
	public int scrollOffset;
	/**
	 * Pixels scrolled since the last new row; when it reaches rowHeight a new row is inserted. It
	 * starts at -1, so the first cycle takes one extra tick.
	 */
	public int scrollTick;

	/**
	 * Set by a mode-2 bonus; while set, ticks do not scroll and blocks draw with their alternate
	 * images, until 6000 ms after freezeStart.
	 */
	private boolean frozen;
	private long freezeStart;

	public long lastTickTime;
	public int tickDelay;
	/**
	 * Scroll ticks taken this level; the level ends when it equals levelGoal, and the progress bar
	 * in paint shrinks with it.
	 */
	private int rowsPassed;
	public int levelGoal;

	// maps a block's color bit mask to its image index
	private int[] frameIndex = { -1, 0, 1, 12, 2, 13, 19, -1, 3, 14, 20, -1,
			18, -1, -1, -1, 4, 15, 21, -1, 17, -1, -1, -1, 24, -1, -1, -1, -1,
			-1, -1, -1, 5, 16, 22, -1, 23, -1, -1, -1, 25, -1, -1, -1, -1, -1,
			-1, -1, 26 };

	private int cursorCol = 5;
	/**
	 * First empty row below the deepest block in cursorCol, recomputed by each update from
	 * findTopRow.
	 */
	private int cursorRow;
	private int selectedCount;

	public int lives = 3;
	/**
	 * Canvas game action of the last horizontal move, LEFT (2) or RIGHT (5); update uses it to
	 * step past full columns in the same direction.
	 */
	private int moveDirection = 5;

	public int state;
	public int level = 1;
	public int score = 0;

	private int centerX;
	private int boardLeft = 0;
	private int imageX = 0;
	/**
	 * Offset that centers the cursor image inside a 10-pixel cell, e.g. an 8-pixel-wide image
	 * gives 1.
	 */
	private int margin = 0;
	private int iconOffset = 2;
	/**
	 * findConnected ignores upward neighbours whose y is -7 or less, i.e. a row that has barely
	 * entered the screen.
	 */
	private int dropTolerance = 7;

	private Random random = new Random();
	private Vector fallingBlocks = new Vector();
	private Image background;

	/**
	 * initLevel must run before imageX is computed, because it loads the background image whose
	 * width is used.
	 */
	public GameScreen() {
		this.state = STATE_LEVEL_INTRO;
		this.centerX = getWidth() / 2;
		this.boardLeft = (this.centerX - this.boardWidth / 2);
		this.margin = ((10 - GMIDlet.getInstance().panelImages[2]
				.getWidth()) / 2);
		initLevel();
		this.imageX = (this.centerX - this.background.getWidth() / 2);
	}

	/**
	 * Sets difficulty for the current level, lays the rows out fresh, refills the queue and picks
	 * a background; restart calls it after clearing the grid. From level 3 on, the delay drops 30
	 * ms and the goal grows by 20 per level, e.g. level 5 gives tickDelay 940, goal 240 and six
	 * colors.
	 */
	public void initLevel() {
		switch (this.level) {
		case 1:
			this.colorCount = 4;
			this.levelGoal = 100;
			this.tickDelay = 1000;
			break;
		case 2:
			this.colorCount = 5;
			this.levelGoal = 150;
			this.tickDelay = 1000;
			break;
		default:
			this.tickDelay = 1000 - 30 * (this.level - 3);
			this.colorCount = 6;
			this.levelGoal = 200 + 20 * (this.level - 3);
			break;
		}

		this.scrollOffset = 0;
		this.scrollTick = -1;
		int offset = 0;

		// Rows start at y 0, 11, ..., 99 with even rows indented by stagger; scrollBoard then
		// shifts them down one slot and puts a new filled row at y -11.
		for (int i = 0; i < 10; i++) {
			this.rowInfo[i][0] = ((byte) offset);
			this.rowInfo[i][1] = ((byte) ((i % 2 == 0) ? this.stagger : 0));
			offset += this.rowHeight;
		}

		scrollBoard();

		this.lastTickTime = System.currentTimeMillis();

		// Queue blocks start at (0, 0) with no bonus; paint draws them at fixed slots, and
		// placement gives them real coordinates.
		this.queue[0] = createBlock(0, 0);
		this.queue[1] = createBlock(0, 0);
		this.queue[2] = createBlock(0, 0);

		this.rowsPassed = 0;
		try {
			// Picks one of three backgrounds, /b1.png to /b3.png; a failed load leaves the field
			// as it was.
			this.background = Image.createImage("/b"
					+ (Math.abs(this.random.nextInt() % 3) + 1) + ".png");
		} catch (Exception e) {
		}
	}

	/**
	 * Draws in layers: background, falling blocks clipped to the background, bottom panel, level
	 * progress bar, the three queue blocks, grid, cursor, lives, score and finally the state
	 * overlay. Any exception aborts the rest of the frame.
	 */
	protected void paint(Graphics g) {
		try {
			int i;
			g.drawImage(this.background, this.imageX, 0, 20);
			g.setClip(this.imageX, 0, this.background.getWidth(), this.background
					.getHeight());
			for (i = 0; i < this.fallingBlocks.size(); i++) {
				Header h = (Header) this.fallingBlocks.elementAt(i);

				drawBlock(g, h.x, h.y, h.tag, h.mode, this.frozen);
			}
			g.setClip(0, 0, getWidth(), getHeight());

			g.drawImage(GMIDlet.getInstance().panelImages[3],
					this.imageX, 115, 20);

			// Width to hide from the progress bar, computed in integer steps: a 50-pixel bar with
			// goal 100 after 30 ticks gives 50 * 100 / 100 * 30 / 100 = 15, so 35 pixels stay
			// visible.
			i = GMIDlet.getInstance().panelImages[4].getWidth()
					* 100 / this.levelGoal * this.rowsPassed / 100;

			g.setClip(35 + this.imageX, 120,
					GMIDlet.getInstance().panelImages[4].getWidth()
							- i, GMIDlet.getInstance().panelImages[4]
							.getHeight());

			g.drawImage(GMIDlet.getInstance().panelImages[4],
					35 + this.imageX, 120, 20);
			g.setClip(0, 0, getWidth(), getHeight());

			// While sliding in, the front block moves from the right-hand slot toward the center
			// by a quarter of the distance per flags step, so flags 0 draws it at the right slot
			// and flags 4 close to centerX.
			if (this.queue[0].kind == 2) {
				drawBlock(g, this.imageX
						+ this.background.getWidth()
						- 20
						- (this.imageX + this.background.getWidth() - 20 - this.centerX)
						/ 4 * this.queue[0].flags, 110, this.queue[0].tag,
						this.queue[0].mode, false);
			} else {
				drawBlock(g, this.centerX - 5, 110, this.queue[0].tag,
						this.queue[0].mode, false);
			}
			drawBlock(g, this.imageX + this.background.getWidth() - 22, 110,
					this.queue[1].tag, this.queue[1].mode, false);
			drawBlock(g, this.imageX + this.background.getWidth() - 11, 110,
					this.queue[2].tag, this.queue[2].mode, false);

			drawGrid(g);

			// The cursor sits over cell (cursorRow, cursorCol) using the same x formula as block
			// placement, shifted by margin.
			g.drawImage(
					GMIDlet.getInstance().panelImages[2],
					this.cursorCol * 11 + this.rowInfo[this.cursorRow][1]
							+ this.boardLeft + this.margin, this.rowInfo[this.cursorRow][0]
							+ this.margin, 20);

			// Anchor 6 is VCENTER|LEFT; icons are spaced one pixel apart.
			for (i = 0; i < this.lives; i++)
				g.drawImage(GMIDlet.getInstance().panelImages[7],
						this.imageX
								+ 3
								+ (GMIDlet.getInstance().panelImages[7]
										.getWidth() + 1) * i, 115, 6);
			drawScore(g);
			g.setFont(GMIDlet.getInstance().mediumFont);
			g.setColor(255, 255, 255);

			// State 1 follows a lost life and also shows an extra prompt line above the center,
			// drawn twice, one pixel apart, as a shadow.
			switch (this.state) {
			case 1:
				drawShadowText(g, Strings.getString(14) + " " + this.level);
				g
						.setColor(0, 0, 0);
				g.drawString(Strings.getString(16), getWidth() / 2 + 1,
						getHeight() / 2 - (GMIDlet.getInstance().mediumFont.getHeight() + 1),
						65);
				g
						.setColor(255, 255, 255);
				g.drawString(Strings.getString(16), getWidth() / 2 + 1,
						getHeight() / 2 - (GMIDlet.getInstance().mediumFont.getHeight() + 2),
						65);
				break;
			case 2:
				drawShadowText(g, Strings.getString(14) + " " + this.level);
				break;
			case 3:
				drawShadowText(g, Strings.getString(15));
				break;
			case 4:
				drawShadowText(g, Strings.getString(14) + " " + this.level);
			}
		} catch (Exception exception) {
		}
	}

	public void drawShadowText(Graphics g, String text) {
		g.setFont(GMIDlet.getInstance().mediumFont);
		g.setColor(0, 0, 0);
		g.drawString(text, getWidth() / 2 + 1, getHeight() / 2 + 1,
				65);
		g.setColor(255, 255, 255);
		g.drawString(text, getWidth() / 2, getHeight() / 2, 65);
	}

	/**
	 * Settled blocks draw normally; a matched block (kind 1) shows frame flags of the strip in
	 * panelImages[1] through a 10 by 10 clip at its cell.
	 */
	private void drawGrid(Graphics g) {
		try {
			synchronized (this) {
				for (int row = 0; row < 10; row++) {
					for (int col = 0; col < 10; col++) {
						if (this.grid[row][col] != null) {
							switch (this.grid[row][col].kind) {
							case 0:
								drawBlock(g, this.grid[row][col].x,
										this.grid[row][col].y,
										this.grid[row][col].tag,
										this.grid[row][col].mode, this.frozen);
								break;
							case 1:
								g.setClip(this.grid[row][col].x,
										this.grid[row][col].y, 10, 10);
								g
										.drawImage(
												GMIDlet.getInstance().panelImages[1],
												this.grid[row][col].x
														- this.grid[row][col].flags
														* 10,
												this.grid[row][col].y, 20);

								g.setClip(0, 0, getWidth(), getHeight());
							}
						}
					}
				}
			}
		} catch (Exception exception) {
		}
		// Resets the clip to the whole screen.
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws the score as five zero-padded digits, e.g. for 42 positions 0 to 2 get digit 0 and
	 * positions 3 and 4 read '4' and '2', each turned into an index by subtracting '0' (48).
	 */
	public void drawScore(Graphics g) {
		String digits = String.valueOf(this.score);
		int length = digits.length();

		for (int i = 0; i < 5; i++)
			if (length + i > 4) {
				g.drawImage(GMIDlet.getInstance().digitImages[digits.charAt(i
						- (5 - length)) - 48], this.imageX + 2 + i * 5, 119, 20);
			} else
				g.drawImage(GMIDlet.getInstance().digitImages[0],
						this.imageX + 2 + i * 5, 119, 20);
	}

	/**
	 * tag, a color bit mask, indexes frameIndex directly; frozen adds 6 to any index under 6. A
	 * nonzero mode overlays the bonus icon: a 6 by 6 clip selects the (mode - 1)th 6-pixel cell of
	 * the strip in panelImages[8].
	 */
	public void drawBlock(Graphics g, int x, int y, int tag, int mode,
			boolean frozen) {
		int index = this.frameIndex[tag];
		if ((frozen) && (index < 6))
			index += 6;

		g.drawImage(GMIDlet.getInstance().panelImages[9 + index], x,
				y, 20);
		if (mode != 0) {
			g.setClip(x + 2, y + 2, 6, 6);
			g.drawImage(GMIDlet.getInstance().panelImages[8], x
					+ this.iconOffset - (mode - 1) * 6, y + this.iconOffset,
					20);

			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Key codes 52, 53 and 54 are the number keys 4, 5 and 6, mirroring the LEFT, FIRE and RIGHT
	 * game actions (2, 8, 5). Every state finishes with update(true) so the change shows at once.
	 */
	protected void keyPressed(int keyCode) {
		try {
			int action = getGameAction(keyCode);

			switch (this.state) {
			case 0:
				if (keyCode == SOFT_KEY_LEFT)
					Display.getDisplay(GMIDlet.getInstance()).setCurrent(GMIDlet.getInstance().menu);

				if ((action == 2) || (keyCode == 52)) {
					this.cursorCol -= 1;
					if (this.cursorCol < 0)
						this.cursorCol = 9;
					this.moveDirection = 2;
				}
				if ((action == 5) || (keyCode == 54)) {
					this.cursorCol += 1;
					if (this.cursorCol >= 10)
						this.cursorCol = 0;
					this.moveDirection = 5;
				}
				if ((action != 8) && (keyCode != 53))
					break;
				// Placement waits until the front block has finished sliding in and its kind is
				// back to 0.
				if (this.queue[0].kind != 0) {
					break;
				}
				// The queued block takes the cell under the cursor, at that row's current pixel
				// position.
				this.grid[this.cursorRow][this.cursorCol] = this.queue[0];
				this.grid[this.cursorRow][this.cursorCol].x = (this.cursorCol
						* 11 + this.rowInfo[this.cursorRow][1] + this.boardLeft);
				this.grid[this.cursorRow][this.cursorCol].y = this.rowInfo[this.cursorRow][0];
				this.grid[this.cursorRow][this.cursorCol].kind = 0;
				this.grid[this.cursorRow][this.cursorCol].flags = 0;

				spawnNextBlock();

				clearSelection();

				// The count pass stops at three linked blocks; only then does the marking pass
				// flag the whole group. The placed block's row indent tells findConnected which
				// diagonal neighbours apply.
				boolean matched = false;
				if (findConnected((byte) this.cursorCol, (byte) this.cursorRow,
						this.grid[this.cursorRow][this.cursorCol].tag,
						this.rowInfo[this.cursorRow][1] == 0, true)) {
					findConnected((byte) this.cursorCol, (byte) this.cursorRow,
							this.grid[this.cursorRow][this.cursorCol].tag,
							this.rowInfo[this.cursorRow][1] == 0, false);

					matched = true;
				}
				if (matched && (GMIDlet.getInstance().settings[0] == 1))
					vibrate();
				if (matched && (GMIDlet.getInstance().settings[2] == 1))
					playMidi(GMIDlet.getInstance().popSound, 1);
				break;
			// States 1 and 4 rebuild the board through restart; state 1 keeps the level, while for
			// state 4 update has already raised it. State 2 just starts play.
			case 1:
				if ((action != 8) && (keyCode != 53))
					break;
				this.state = STATE_PLAYING;
				this.lastTickTime = System.currentTimeMillis();

				restart();
				break;
			case 2:
				if ((action != 8) && (keyCode != 53))
					break;
				this.state = STATE_PLAYING;
				this.lastTickTime = System.currentTimeMillis();
				break;
			// Leaving game over stops the loop, clears the menu's game and shows name entry only
			// when findScoreSlot returns a slot other than -1.
			case 3:
				if ((action == 8) || (keyCode == 53)) {
					this.stopped = true;
					GMIDlet.getInstance().menu.game = null;
					GMIDlet.getInstance().menu.setMenu(false);
					int slot = GMIDlet.getInstance().menu.findScoreSlot(this.score);
					if (slot != -1) {
						Display.getDisplay(GMIDlet.getInstance()).setCurrent(
								new NameEntryForm(slot, this.score));
					} else {
						Display.getDisplay(GMIDlet.getInstance()).setCurrent(GMIDlet.getInstance().menu);
					}
				}
				break;
			case 4:
				if ((action != 8) && (keyCode != 53))
					break;
				this.state = STATE_PLAYING;
				this.lastTickTime = System.currentTimeMillis();

				restart();
			}

			update(true);
		} catch (Exception exception) {
		}
	}

	public void restart() {
		this.grid = new Header[10][10];
		initLevel();
	}

	public void increaseLevel() {
		this.level++;
	}

	/**
	 * Paces updates to about 50 ms: an update taking 15 ms is followed by a 35 ms sleep, and
	 * slower ones only yield.
	 */
	public void run() {
		while (!this.stopped) {
			long startTime = System.currentTimeMillis();

			if (!this.paused) {
				try {
					update(false);
					long duration = System.currentTimeMillis() - startTime;

					if (duration < 50L)
						Thread.sleep(50L - duration);
					else
						Thread.yield();
				} catch (Exception exception) {
				}
			}
		}
	}

	/**
	 * Only state 0 advances the game; in other states it only repaints when asked to.
	 */
	public void update(boolean forceRepaint) {
		int oldCursorCol = 0;
		int oldCursorRow = 0;
		boolean modified = false;
		switch (this.state) {
		case 0:
			// Each elapsed tickDelay scrolls one pixel, so with rowHeight 11 a new row enters
			// every 11 ticks. Reaching levelGoal ends the update at once with STATE_LEVEL_UP.
			if ((!this.frozen)
					&& (this.lastTickTime + this.tickDelay < System
							.currentTimeMillis())) {
				this.lastTickTime = System.currentTimeMillis();

				this.rowsPassed += 1;
				if (this.rowsPassed == this.levelGoal) {
					increaseLevel();
					this.state = STATE_LEVEL_UP;
					forceRepaint = true;
					break;
				}
				this.scrollTick += 1;
				if (this.scrollTick == this.rowHeight) {
					this.scrollTick = 0;
					scrollBoard();
				}
				moveBlocksDown();
				forceRepaint = true;
			} else {
				// Also reached when not frozen but the delay has not passed; it only clears frozen
				// once 6000 ms have gone by.
				if (this.freezeStart + 6000L < System.currentTimeMillis())
					this.frozen = false;
				forceRepaint = true;
			}
			// skip full columns in the last direction of movement
			oldCursorCol = this.cursorCol;
			oldCursorRow = this.cursorRow;
			// findTopRow returns 10 for a column whose bottom row is filled; the loop steps in
			// moveDirection, wrapping around, and gives up after returning to the start column.
			while ((this.cursorRow = findTopRow(this.cursorCol)) >= 10) {
				if (this.moveDirection == 2) {
					this.cursorCol -= 1;
					if (this.cursorCol < 0)
						this.cursorCol = 9;
				}
				if (this.moveDirection == 5) {
					this.cursorCol += 1;
					if (this.cursorCol == 10)
						this.cursorCol = 0;
				}
				if (oldCursorCol == this.cursorCol)
					break;
			}
			if (this.cursorRow == -1)
				this.cursorRow = 9;
			if ((oldCursorCol != this.cursorCol)
					|| (oldCursorRow != this.cursorRow)) {
				forceRepaint = true;
			}
			modified = false;
			// Advances each matched block's removal frame; a block whose flags reach 3 is removed,
			// and unsupported blocks are then detached.
			synchronized (this) {
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 10; j++) {
						if ((this.grid[i][j] != null)
								&& (this.grid[i][j].kind == 1)) {
							forceRepaint = true;
							this.grid[i][j].flags += 1;
							if (this.grid[i][j].flags == 3) {
								modified = true;
								this.grid[i][j] = null;
							}
						}
					}
				}
			}
			if (modified) {
				dropFloatingBlocks();
			}
			// Falling blocks drop 10 pixels per update and are discarded once below y 120;
			// iterating backwards keeps removals from skipping elements.
			if (this.fallingBlocks.size() > 0) {
				synchronized (this) {
					for (int i = this.fallingBlocks.size() - 1; i >= 0; i--) {
						Header header = (Header) this.fallingBlocks
								.elementAt(i);
						header.y += 10;
						if (header.y > 120)
							this.fallingBlocks.removeElementAt(i);
					}
					forceRepaint = true;
				}
			}
			// The front queue block slides for five updates and then becomes placeable.
			if (this.queue[0].kind == 2) {
				this.queue[0].flags += 1;
				if (this.queue[0].flags == 5) {
					this.queue[0].flags = 0;
					this.queue[0].kind = 0;
				}
			}
			break;
		}
		if (forceRepaint) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Scans rows top to bottom; a block under an empty cell moves to fallingBlocks. Since its cell
	 * is then empty, the next row repeats the check, so a column with row 3 empty and blocks in
	 * rows 4 and 5 loses both in one pass.
	 */
	public synchronized void dropFloatingBlocks() {
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 10; j++)
				if ((this.grid[i][j] == null) && (this.grid[(i + 1)][j] != null)) {
					this.fallingBlocks.addElement(this.grid[(i + 1)][j]);

					this.grid[(i + 1)][j] = null;
				}
	}

	public void pause() {
		this.paused = true;
		GMIDlet.getInstance().menu.setMenu(true);
	}

	/**
	 * The first show starts the game thread; after a pause it clears paused so the existing thread
	 * resumes updating.
	 */
	public void showNotify() {
		if (!this.paused) {
			new Thread(this).start();
			this.lastTickTime = System.currentTimeMillis();
		} else {
			this.paused = false;
		}
		onShow();
	}

	public void hideNotify() {
		if (!this.stopped) {
			pause();
		}
		onHide();
	}

	/**
	 * If the bottom row holds any block, the player loses a life (STATE_STARTING) or, with no
	 * lives left, the game ends; either way the board is not shifted and scrollOffset is
	 * unchanged. Otherwise every row moves down one slot with its rowInfo, and a new full row is
	 * created at y -rowHeight with indent scrollOffset.
	 */
	public void scrollBoard() {
		synchronized (this) {
			for (int i = 9; i > 0; i--) {
				if (i == 9) {
					for (int m = 0; m < 10; m++) {
						if (this.grid[i][m] != null) {
							if (this.lives > 0) {
								this.state = STATE_STARTING;
								this.lives -= 1;
							} else {
								this.state = STATE_GAME_OVER;
								this.stopped = true;
							}

							return;
						}
					}
				}

				for (int j = 0; j < 10; j++)
					this.grid[i][j] = this.grid[(i - 1)][j];
				this.rowInfo[i][0] = this.rowInfo[(i - 1)][0];
				this.rowInfo[i][1] = this.rowInfo[(i - 1)][1];
			}

			for (int k = 0; k < 10; k++) {
				this.grid[0][k] = createBlock(this.scrollOffset + k * 11
						+ this.boardLeft, -this.rowHeight);
			}

			this.rowInfo[0][0] = ((byte) -this.rowHeight);
			this.rowInfo[0][1] = ((byte) this.scrollOffset);
		}
		// Toggled so the next new row gets the opposite indent.
		if (this.scrollOffset == 0)
			this.scrollOffset = this.stagger;
		else
			this.scrollOffset = 0;
	}

	public Header createBlock(int x, int y) {
		return createBlockWithBonus(x, y, false);
	}

	/**
	 * tag is a single color bit, 1 << n for n below colorCount, e.g. one of 1, 2, 4 or 8 with four
	 * colors. With hasBonus, a roll of 0 to 14 decides: 1 to 4 set mode, 0 adds a second distinct
	 * color bit so the block matches either color, and 5 to 14 leave it plain.
	 */
	public Header createBlockWithBonus(int x, int y, boolean hasBonus) {
		int tag = 1 << Math.abs(this.random.nextInt() % this.colorCount);

		Header block = new Header();
		block.tag = ((byte) tag);
		block.x = x;
		block.y = y;

		if (hasBonus) {
			int roll = Math.abs(this.random.nextInt() % 15);
			if ((roll != 0) && (roll != 15)) {
				if (roll == 1)
					block.mode = 1;
				else if (roll == 2)
					block.mode = 2;
				else if (roll == 3)
					block.mode = 3;
				else if (roll == 4)
					block.mode = 4;
			} else {
				// add a second, different color
				int color;
				// Retries until the second color differs; colorCount is at least 4 after
				// initLevel, so a different bit can be drawn.
				do {

					color = 1 << Math.abs(this.random.nextInt() % this.colorCount);
					if (color != tag)
						break;
				} while (true);

				block.tag = ((byte) (block.tag | color));
			}

		}

		return block;
	}

	/**
	 * One scroll tick: every block and every row position moves down one pixel.
	 */
	public synchronized void moveBlocksDown() {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				if (this.grid[i][j] != null)
					this.grid[i][j].y += 1;
			}
			this.rowInfo[i][0] += 1;
		}
	}

	/**
	 * Shifts the queue forward and appends a block with a bonus chance; the new front starts its
	 * slide animation.
	 */
	public void spawnNextBlock() {
		this.queue[0] = this.queue[1];
		this.queue[1] = this.queue[2];
		this.queue[2] = createBlockWithBonus(0, 0, true);

		this.queue[0].kind = 2;
		this.queue[0].flags = 0;
	}

	/**
	 * Returns the row just below the deepest block in the column: 0 for an empty column and 10
	 * when row 9 is occupied.
	 */
	public int findTopRow(int column) {
		int result = -1;
		for (int i = 9; i >= 0; i--) {
			if (this.grid[i][column] != null) {
				result = i + 1;
				break;
			}
			if (i == 0)
				result = 0;
		}
		return result;
	}

	/*
	 * Walks the blocks connected to (col, row) that share a color with tag.
	 * With countOnly set it collects them until three are found; otherwise it
	 * marks them as matched and applies their bonuses.
	 */
	public synchronized boolean findConnected(byte col, byte row, byte tag,
			boolean unshifted, boolean countOnly) {
		// Visited blocks are recognised by position in selection, so the count pass never counts a
		// block twice and succeeds on exactly three.
		if (countOnly) {
			if (isSelected(this.grid[row][col])) {
				return false;
			}
			addToSelection(this.grid[row][col]);
			this.selectedCount += 1;
			if (this.selectedCount == 3)
				return true;
		} else {
			// flags -1 becomes frame 0 on the next update. Each marked block scores level points;
			// mode 3 adds level more and mode 4 adds twice level, so three plain blocks at level 2
			// give 6.
			this.grid[row][col].kind = 1;
			this.grid[row][col].flags = -1;
			this.score += this.level;

			if (this.grid[row][col].mode == 1) {
				// Mode 1 lifts the whole board 4 pixels. If the top row would be pushed past a
				// full row height off screen, rows shift up by one and a new empty bottom row is added.
				// row is decremented so the recursion still refers to this block.
				if (this.rowInfo[0][0] - 3 < -this.rowHeight) {
					for (int i = 0; i < 9; i++) {
						for (int k = 0; k < 10; k++) {
							this.grid[i][k] = this.grid[(i + 1)][k];
							this.grid[(i + 1)][k] = null;

							if (this.grid[i][k] != null) {
								this.grid[i][k].y -= 4;
							}
						}
						this.rowInfo[i][0] = this.rowInfo[(i + 1)][0];
						this.rowInfo[i][1] = this.rowInfo[(i + 1)][1];

						this.rowInfo[i][0] -= 4;
					}

					this.rowInfo[9][0] = ((byte) (this.rowInfo[8][0] + this.rowHeight));
					if (this.rowInfo[8][1] == 0)
						this.rowInfo[9][1] = ((byte) this.stagger);
					else {
						this.rowInfo[9][1] = 0;
					}
					if (this.scrollOffset == 0)
						this.scrollOffset = this.stagger;
					else {
						this.scrollOffset = 0;
					}
					// E.g. a lifted top row at y -2 gives scrollTick 9, so two more ticks bring
					// the next new row.
					this.scrollTick = (this.rowHeight + this.rowInfo[0][0]);
					row = (byte) (row - 1);
				} else {
					for (int j = 0; j < 10; j++) {
						for (int m = 0; m < 10; m++) {
							if (this.grid[j][m] != null)
								this.grid[j][m].y -= 4;
						}
						this.rowInfo[j][0] -= 4;
					}

					this.scrollTick -= 4;
				}
			} else if (this.grid[row][col].mode == 2) {
				this.freezeStart = System.currentTimeMillis();
				this.frozen = true;
			} else if (this.grid[row][col].mode == 3) {
				this.score += this.level;
			} else if (this.grid[row][col].mode == 4) {
				this.score += this.level * 2;
			}

		}

		// Neighbours are tried left, up, right and down, then two diagonals; a neighbour qualifies
		// when it shares any color bit with tag and is still kind 0. In the count pass the
		// short-circuit && stops the search once three are found, while the marking pass always
		// returns false and so visits the whole group.
		if ((col > 0) && (this.grid[row][(col - 1)] != null)
				&& ((this.grid[row][(col - 1)].tag & tag) > 0)
				&& (this.grid[row][(col - 1)].kind == 0)
				&& (findConnected((byte) (col - 1), row, tag, unshifted,
						countOnly))) {
			return true;
		}

		// Upward neighbours must have y above -dropTolerance; moving to another row flips
		// unshifted because adjacent rows alternate their indent.
		if ((row > 0)
				&& (this.grid[(row - 1)][col] != null)
				&& (this.grid[(row - 1)][col].y > -this.dropTolerance)
				&& ((this.grid[(row - 1)][col].tag & tag) > 0)
				&& (this.grid[(row - 1)][col].kind == 0)
				&& (findConnected(col, (byte) (row - 1), tag, !unshifted,
						countOnly))) {
			return true;
		}

		if ((col < 9) && (this.grid[row][(col + 1)] != null)
				&& ((this.grid[row][(col + 1)].tag & tag) > 0)
				&& (this.grid[row][(col + 1)].kind == 0)
				&& (findConnected((byte) (col + 1), row, tag, unshifted,
						countOnly))) {
			return true;
		}

		if ((row < 9) && (this.grid[(row + 1)][col] != null)
				&& ((this.grid[(row + 1)][col].tag & tag) > 0)
				&& (this.grid[(row + 1)][col].kind == 0)
				&& (findConnected(col, (byte) (row + 1), tag, !unshifted,
						countOnly))) {
			return true;
		}

		// A row with indent 0 links diagonally to col - 1 in the rows above and below, an indented
		// row to col + 1.
		if (unshifted) {
			if ((row > 0)
					&& (col > 0)
					&& (this.grid[(row - 1)][(col - 1)] != null)
					&& (this.grid[(row - 1)][(col - 1)].y > -this.dropTolerance)
					&& ((this.grid[(row - 1)][(col - 1)].tag & tag) > 0)
					&& (this.grid[(row - 1)][(col - 1)].kind == 0)
					&& (findConnected((byte) (col - 1), (byte) (row - 1),
							tag, !unshifted, countOnly))) {
				return true;
			}

			if ((row < 9)
					&& (col > 0)
					&& (this.grid[(row + 1)][(col - 1)] != null)
					&& ((this.grid[(row + 1)][(col - 1)].tag & tag) > 0)
					&& (this.grid[(row + 1)][(col - 1)].kind == 0)
					&& (findConnected((byte) (col - 1), (byte) (row + 1),
							tag, !unshifted, countOnly)))
				return true;
		} else {
			if ((row > 0)
					&& (col < 9)
					&& (this.grid[(row - 1)][(col + 1)] != null)
					&& (this.grid[(row - 1)][(col + 1)].y > -this.dropTolerance)
					&& ((this.grid[(row - 1)][(col + 1)].tag & tag) > 0)
					&& (this.grid[(row - 1)][(col + 1)].kind == 0)
					&& (findConnected((byte) (col + 1), (byte) (row - 1),
							tag, !unshifted, countOnly)))
				return true;
			if ((row < 9)
					&& (col < 9)
					&& (this.grid[(row + 1)][(col + 1)] != null)
					&& ((this.grid[(row + 1)][(col + 1)].tag & tag) > 0)
					&& (this.grid[(row + 1)][(col + 1)].kind == 0)
					&& (findConnected((byte) (col + 1), (byte) (row + 1),
							tag, !unshifted, countOnly)))
				return true;
		}
		return false;
	}

	/**
	 * Matches by x and y rather than by identity; null slots are skipped.
	 */
	public boolean isSelected(Header header) {
		for (int i = 0; i < this.selection.length; i++) {
			if ((this.selection[i] == null)
					|| (this.selection[i].x != header.x)
					|| (this.selection[i].y != header.y))
				continue;
			return true;
		}

		return false;
	}

	public void clearSelection() {
		this.selection[0] = null;
		this.selection[1] = null;
		this.selection[2] = null;

		this.selectedCount = 0;
	}

	/**
	 * Fills the first free slot; when all three slots are taken the block is not stored.
	 */
	public void addToSelection(Header header) {
		for (int i = 0; i < this.selection.length; i++)
			if (this.selection[i] == null) {
				this.selection[i] = header;
				return;
			}
	}
}

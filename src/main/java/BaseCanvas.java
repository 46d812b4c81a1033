/*
 * Base canvas for the game's screens, holding a shared MIDI player, a vibration helper, localized
 * text with a fixed set of accented letters replaced by plain ones, menu item id lists and layout
 * constants. playMidi with loop count 0 starts or resumes the shared player, while any other count
 * builds a throwaway player that stopMusic cannot reach. onShow and onHide are empty hooks for
 * subclasses.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class BaseCanvas extends Canvas {
	/**
	 * Created by the first playMidi call with loop count 0 and reused afterwards, so data passed
	 * in later count-0 calls is ignored while it exists.
	 */
	Player player = null;
	public static final int FONT_SIZE = 10;
	public static final int FONT_SIZE_SMALL = 10;
	public static final int SOFT_KEY_LEFT = -6;
	public static final int TEXT_SIZE = 10;
	public int rowHeight = 11;
	public static final int MARGIN_SMALL = 6;
	public static final int ORIGIN = 0;
	public static final int PANEL_Y = 115;
	public static final int PANEL_X = 35;
	public static final int PANEL_HEIGHT = 120;
	public static final int LINE_SPACING = 2;
	public static final int SCORE_Y = 119;
	public static final int DIGIT_GAP = 3;
	public static final int CHAR_CODE_BASE = 97;
	public static final int MUSIC_SIZE = 5329;
	public static final int NONE = 0;
	int[] mainItems = { 0, 1, 2, 3, 5 };

	int[] resumeItems = { 0, 4, 1, 2, 3, 5 };

	int[] optionItems = { 6, 8, 12 };

	public void vibrate() {
		Display.getDisplay(GMIDlet.getInstance()).vibrate(200);
	}

	public String getLocalizedText(int index) {
		return removeDiacritics(Strings.getString(index));
	}

	public String removeDiacritics(String text) {
		char[][] replacements;
		replacements = new char[][] { { '\u010d', 'c' }, { '\u00e1', 'a' },
				{ '\u00e9', 'e' }, { '\u00f3', 'o' }, { '\u0165', 't' }, { '\u0161', 's' },
				{ '\u00ed', 'i' }, { '\u017e', 'z' }, { '\u00fa', 'u' }, { '\u00fd', 'y' },
				{ '\u0148', 'n' }, { '\u00da', 'U' }, { '\u010f', 'd' }, { '\u016f', 'u' },
				{ '\u011b', 'e' } };

		for (int j = 0; j < replacements.length; j++) {
			text = text.replace(replacements[j][0],
					replacements[j][1]);
		}

		return text;
	}

	/**
	 * A nonzero-count player lives only in a local variable; any Throwable from creating or
	 * starting a player is swallowed.
	 */
	public void playMidi(byte[] data, int loopCount) {
		try {
			if (loopCount == 0) {
				if (this.player == null) {
					this.player = Manager.createPlayer(
							new ByteArrayInputStream(data),
							"audio/midi");

					this.player.start();
				} else {
					this.player.start();
				}
			} else {
				Player oneShotPlayer = Manager.createPlayer(
						new ByteArrayInputStream(data),
						"audio/midi");

				oneShotPlayer.setLoopCount(loopCount);
				oneShotPlayer.start();
			}
		} catch (Throwable t) {
		}
	}

	public void stopMusic() {
		try {
			if (this.player != null)
				this.player.stop();
		} catch (Exception e) {
		}
	}

	public void onShow() {
	}

	public void onHide() {
	}
}

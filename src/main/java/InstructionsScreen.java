/*
 * Shows the localized instructions as text that scrolls over a panel image. The constructor
 * word-wraps the text once into lines that fit the panel width and totals their height. showNotify
 * starts a thread that moves the scroll offset 5 pixels per 50 ms frame while an arrow key is
 * held, then repaints. The key handlers only set flags that this loop reads, and paint draws the
 * visible lines shifted by the offset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class InstructionsScreen extends BaseCanvas implements Runnable {

    /**
     * Added to each line's y; it is at most 5 and goes negative as the text moves up.
     */
    private int scrollOffset = 0;
    private int contentHeight = 0;

    private boolean scrollingDown = false;
    private boolean scrollingUp = false;
    private boolean finished = false;

    private Thread scrollThread;

    private Vector lines = new Vector();

    private int textX;

    public InstructionsScreen() {

        String txt = Strings.getString(Strings.INSTRUCTIONS_TEXT) + " ";

        // currWidth starts at a 5 pixel margin; lpos is the start of the current word, pos the
        // space that ends it, and pos2 the start of the line being built.
        int currWidth = 5;
        int lpos = 0;
        int pos2 = lpos;
        int pos = 0;

        // word-wrap the text into lines that fit the panel
        while ((pos = txt.indexOf(" ", lpos)) != -1) {

            int wordWidth = GMIDlet.getInstance().smallFont.stringWidth(txt
                    .substring(lpos, pos));

            // A line ends before the current word when that word would pass the panel width less
            // 5, or when the word is "\n". With a 100 pixel panel, 5 plus a 40 pixel word fits and
            // currWidth becomes 52; a following 50 pixel word gives 102 > 95, so that word starts
            // the next line.
            if ((currWidth + wordWidth) > (GMIDlet.getInstance().panelImages[0]
                    .getWidth() - 5) || txt.substring(lpos, pos).equals("\n")) {

                lines.addElement(removeDiacritics(txt.substring(pos2, lpos)));

                // After a forced break the next line starts at the space after "\n", so the marker
                // is never drawn; two markers in a row give a blank line.
                if (txt.substring(lpos, pos).equals("\n"))
                    pos2 = pos;
                else
                    pos2 = lpos;

                currWidth = 5;
            }

            lpos = pos + 1;
            currWidth += wordWidth + 7;

        }

        lines.addElement(removeDiacritics(txt.substring(pos2, lpos)));

        contentHeight = lines.size()
                * (GMIDlet.getInstance().smallFont.getHeight() + 2);

        textX = ((getWidth() / 2)
                - (GMIDlet.getInstance().panelImages[0].getWidth() / 2))
                ;
    }

    public void paint(Graphics g) {

        g.drawImage(GMIDlet.getInstance().panelImages[0], textX, 0, 20);

        g.setFont(GMIDlet.getInstance().smallFont);

        // Clips to the text area, which starts 5 pixels down and leaves a strip at the bottom of
        // the panel for the Back label.
        g
                .setClip(
                        textX,
                        5,
                        GMIDlet.getInstance().panelImages[0].getWidth(),
                        GMIDlet.getInstance().panelImages[0].getHeight()
                                - (GMIDlet.getInstance().smallFont.getHeight() + 9));

        int offset = 5;
        for (int i = 0; i < lines.size(); i++) {

            // Skips lines lying wholly above the clip top or starting below the bottom of the text
            // area.
            if (scrollOffset + offset > 5
                    - GMIDlet.getInstance().smallFont.getHeight()
                    && scrollOffset + offset < GMIDlet.getInstance().panelImages[0]
                            .getHeight()
                            - (GMIDlet.getInstance().smallFont.getHeight() + 9)) {
                // A black copy one pixel right and down, with white drawn over it, gives a shadow.
                g.setColor(0x000000);
                g.drawString((String) lines.elementAt(i),
                        (getWidth() / 2) + 1, scrollOffset + offset + 1,
                        Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xffffff);

                g.drawString((String) lines.elementAt(i), (getWidth() / 2),
                        scrollOffset + offset,
                        Graphics.TOP | Graphics.HCENTER);
            }

            offset += GMIDlet.getInstance().smallFont.getHeight() + 2;
        }

        g.setClip(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);

        g.drawString(getLocalizedText(Strings.BACK),
                textX + 3,
                GMIDlet.getInstance().panelImages[0].getHeight()
                        - (GMIDlet.getInstance().smallFont.getHeight() + 1),
                Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString(getLocalizedText(Strings.BACK),
                textX + 2,
                GMIDlet.getInstance().panelImages[0].getHeight()
                        - (GMIDlet.getInstance().smallFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);

    }

    protected void keyPressed(int keyCode) {

        if (keyCode == SOFT_KEY_LEFT || getGameAction(keyCode) == FIRE) {

            finished = true;
            Display.getDisplay(GMIDlet.getInstance())
                    .setCurrent(GMIDlet.getInstance().menu);

        } else {

            int key = getGameAction(keyCode);
            // Up and down are exclusive; scrolling goes on while a flag stays set, and keyReleased
            // clears both.
            if (key == UP) {

                scrollingUp = true;
                scrollingDown = false;

            } else if (key == DOWN) {

                scrollingUp = false;
                scrollingDown = true;

            }

        }

    }

    protected void keyReleased(int keyCode) {

        scrollingUp = scrollingDown = false;
    }

    public void run() {

        long startTime;

        while (!finished) {

            startTime = System.currentTimeMillis();

            if (scrollingUp) {

                scrollOffset += 5;

                if (scrollOffset > 5)
                    scrollOffset = 5;
            }

            if (scrollingDown) {

                scrollOffset -= 5;

                // The step is undone if the end of the text would rise past the limit. With a 200
                // pixel panel and a 12 pixel font the limit is 178; with contentHeight 300, an
                // offset of -120 gives 180 and stays, while -125 gives 175 and reverts.
                if (scrollOffset
                        + contentHeight < GMIDlet.getInstance().panelImages[0]
                        .getHeight()
                        - (GMIDlet.getInstance().smallFont.getHeight() + 10))
                    scrollOffset += 5;

            }

            repaint();
            serviceRepaints();

            long frameTime = System.currentTimeMillis() - startTime;

            try {

                // Sleeps for what is left of a 50 ms frame, about 20 frames per second; a slow
                // frame only yields.
                if (frameTime < 50) {

                    Thread.sleep(50 - frameTime);
                    
                } else {
                    
                    Thread.yield();
                    
                }

            } catch (Exception e) {
            }

        }
    }

    public void showNotify() {

        // Only the first showing starts a thread; later showings start none.
        if (scrollThread == null) {

            scrollThread = new Thread(this);
            scrollThread.start();
        }

    }

}

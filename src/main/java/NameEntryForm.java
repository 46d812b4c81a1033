/*
 * Asks for a player name for a given level and score; its one command puts the entry into the
 * menu's scores, saves them, and shows the menu canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener {

    private TextField nameField;
    private int level;
    private int score;

    public NameEntryForm(int level, int score) {
        super(Strings.getString(Strings.HIGH_SCORE));

        this.level = level;
        this.score = score;
        
        // Names hold at most 8 characters of any kind.
        nameField = new TextField(Strings.getString(Strings.ENTER_NAME), "", 8,
                TextField.ANY);

        append(nameField);

        // Labelled OK but of type BACK, the type that commandAction checks.
        addCommand(new Command("OK", Command.BACK, 1));

        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.BACK) {

            // Inserted before saveScores so that the saved scores include the new entry.
            GMIDlet.getInstance().menu.insertScore(level,
                    nameField.getString(), score);

            GMIDlet.getInstance().menu.saveScores();
            GMIDlet.getInstance().menu.state = 2;

            Display.getDisplay(GMIDlet.getInstance()).setCurrent(
                    GMIDlet.getInstance().menu);
        }
    }

}

/**
 * Holds the game's visible texts in three languages and returns one by a numeric id. Screens pass
 * one of the int constants to getString. On every call getString reads the device locale property
 * and picks a row of the text table, so the language follows the platform setting and nothing is
 * stored. A caller gets the text for its id in the row the locale selects.
 */
public class Strings {

    public static final String APP_NAME = "Bublex";
    
    public static final String HIGH_SCORE_STORE = "hs";
    
    /**
     * Each constant is a column index into every row of TEXTS, so a new text must be added at the
     * same position in all three rows.
     */
    public static final int NEW_GAME = 0;
    public static final int OPTIONS = 1;
    public static final int HIGH_SCORE = 2;
    public static final int INSTRUCTIONS = 3;
    public static final int CONTINUE = 4;
    public static final int EXIT = 5;
    public static final int MUSIC_ON = 6;
    public static final int MUSIC_OFF = 7;
    public static final int SOUNDFX_ON = 8;
    public static final int SOUNDFX_OFF = 9;
    public static final int VIBRATION_ON = 10;
    public static final int VIBRATION_OFF = 11;
    public static final int BACK = 12;
    public static final int LOADING = 13;
    public static final int LEVEL = 14;
    public static final int GAME_OVER = 15;
    public static final int LIFE_LOST = 16;
    public static final int INSTRUCTIONS_TEXT = 17;
    public static final int ENTER_NAME = 18;
    
    /**
     * Order matters: getString takes the first entry that matches, and that entry's position is
     * the row of TEXTS it reads.
     */
    private static final String[] LOCALES = {
        "en",       // English
        "sk-SK",    // Slovak
        "cs-CZ"     // Czech
    };
    
    /**
     * There is one row for each entry in LOCALES, in the same order. In the instruction text, a
     * "\n" word with spaces on both sides is read by InstructionsScreen as a forced line break.
     * The trailing space there lets the last word be measured too.
     */
    private static final String[][] TEXTS = {
        {
            "New game",
            "Options",
            "High score",
            "Instructions",
            "Continue",
            "Exit",
            "Music On",
            "Music Off",
            "SoundFX On",
            "SoundFX Off",
            "Vibration On",
            "Vibration Off",
            "Back",
            "Loading",
            "Level",
            "Game over!",
            "Life lost!",
            "You must add 3 or more bubbles of the same color to pop them " +
            "away. You will get the number of points equal to the current " +
            "level number for each bubble you destroy. To complete a level, " +
            "keep adding bubbles until the time elapses. The stripe in the bottom " +
            "panel shows the amount of time left. Bonus bubbles: arrow up - move bubbles up, " +
            "o - freeze the bubbles, double colored bubbles, 2 - double or 3 - tripple " +
            "score. \n \n (C)2003 \n Sample Studio \n www.samplestudio.example ",
            "Enter name:"
        }, 
        {
            "Nová hra",
            "Nastavenie",
            "Vysoké skóre",
            "Pokyny",
            "Pokračovať",
            "Koniec",
            "Hudba Zap",
            "Hudba Vyp",
            "Zvuk.efekty Zap",
            "Zvuk.efekty Vyp",
            "Vybrácie Zap",
            "Vybrácie Vyp",
            "Späť",
            "Nahrávam",
            "Úroveň",
            "Koniec hry!",
            "Stratil si život!",
            "Musíš zložiť 3 alebo viac bublín rovnakej farby dokopy, aby " +
            "praskli. Za každú prasknutú bublinu získaš počet bodov " +
            "rovnajúcich sa úrovni v akej sa nachádzaš. Úroveň bude " +
            "ukončená, keď vydržíš spájať bubliny v časovom intervale, ktorý " +
            "je znázornený prúžekom v spodnom paneli. Bonusové bubliny: " +
            "šípka hore - posunutie bublín smerom hore, o - zmrazenie " +
            "posunu bublín, dvojfarebné bubliny, 2 - zdvojnásobenie " +
            "alebo 3 - ztrojnásobenie počtu bodov za prasknutú bublinu. \n \n " +
            "(C)2003 \n Sample Studio Studio \n www.samplestudio.example ",
            "Zadaj Meno:"
        },
        {
            "Nová hra",
            "Nastavení",
            "Vysoké skóre",
            "Pokyny",
            "Pokračovat",
            "Konec",
            "Hudba Zap",
            "Hudba Vyp",
            "Zvuk.efekty Zap",
            "Zvuk.efekty Vyp",
            "Vibrace Zap",
            "Vibrace Vyp",
            "Zpět",
            "Nahrávám",
            "Úroveň",
            "Konec hry!",
            "Ztratil jsi život!",
            "Musíš spojit 3 nebo více bublin stejné barvy dohromady, aby " +
            "praskly. Za každou prasknutou bublinu získáš počet bodů " +
            "rovnajících se úrovni, ve které se nacházíš. Úroveň skončí " +
            "pokud vydržíš spojovat bubliny v časovém intervale, který " +
            "je znázorněný proužekem ve spodním panelu. \n \n " +
            "(C)2003 \n Sample Studio \n www.samplestudio.example ",
            "Napiš své jméno:"
        }
    };
    
    public static String getString(int s) {
        String loc = System.getProperty("microedition.locale");
        // A null property becomes the empty string, which every locale starts with, so the loop
        // picks English.
        if (loc == null)
            loc = "";
        
        int locIndex = 0;
        for (int i = 0; i < LOCALES.length; i++) {
            // The match is exact, or the device value is a prefix of a listed locale: "sk-SK" and
            // "sk" both give row 1, while "en-US" matches nothing and keeps the default row 0.
            if (loc.equals(LOCALES[i]) || LOCALES[i].startsWith(loc)) {
                locIndex = i;
                break;
            }
        }
        
        // An id outside 0 to 18 throws ArrayIndexOutOfBoundsException.
        return TEXTS[locIndex][s];
    }
    
}

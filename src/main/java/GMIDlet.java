/*
 * Starts the application, holds fields that the other screens share, and shows the menu canvas;
 * the constructor stores itself in a static field that every class reaches through getInstance,
 * and creates the two system fonts once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {

    public Image[] panelImages;
    public Image[] digitImages;
    
    public byte[] settings;
    public int loadingProgress;
    
    public byte[] music;
    public byte[] popSound;
    
    private static GMIDlet instance;
    
    public Font smallFont;
    public Font mediumFont;
    
    public MenuCanvas menu;
    
    public GMIDlet() {
        settings = new byte[3];
        loadingProgress = 0;
        
        instance = this;
        
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
                Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
                Font.SIZE_MEDIUM);
        
        digitImages = new Image[10];
    }

    protected void startApp() {
        // The menu is built only on the first start, so a resume after pause shows the same menu
        // with its state.
        if (this.menu == null)
            this.menu = new MenuCanvas();
        
        Display.getDisplay(this).setCurrent(menu);
    }

    protected void pauseApp() {

    }

    public void destroyApp(boolean arg0) {
        if (instance.menu.game != null)
            instance.menu.saveGame();
    }

    public static void exitGame() {
        // MIDP does not call destroyApp after notifyDestroyed, so it is called first to let a
        // running game be saved.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static GMIDlet getInstance() {
        return instance;
    }

}

/*
 * Runs the title screen. While state is STATE_LOADING, run reads settings, images, music, a sound,
 * high scores and any saved game from resources and record stores, then switches to the menu and
 * starts a fresh thread on the same Runnable. In the menu state that thread animates a small
 * sparkle over the logo until hideNotify sets stopped. Key presses move a cursor through one of
 * three shared item arrays, toggle options, show the score table or hand the display to a game
 * screen. Settings, scores and a saved game each live in their own record store, and a saved
 * game's store is deleted once it has been read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends BaseCanvas implements Runnable
{
	/**
	 * selected indexes the highlighted entry of items; menuX is the left edge of the text column,
	 * and menuY is recomputed on every paint.
	 */
	private int selected = 0,menuY,menuX;
	public static final int STATE_LOADING = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_SCORES = 2;
	public int state = STATE_LOADING;
	private static final String SETTINGS_STORE 	= "bx-st";
	private static final String SCORES_STORE 	= "bx-hs";
	private static final String GAME_STORE = "bx-gm";
	private static final int SCORE_COUNT = 5;

	private int scores[] = new int[SCORE_COUNT];
	private String names[] = new String[SCORE_COUNT];
	public GameScreen game;
	/**
	 * keyPressed tells which menu is showing by comparing this reference with mainItems,
	 * resumeItems and optionItems, so it must always point at one of those arrays.
	 */
	private int items[];
	private boolean stopped = false;
	private boolean flashing = false;
	private int flashFrame;
	private int flashX;
	private int flashY;
	private int logoX;
	/**
	 * Null whenever no worker runs; showNotify starts a new thread only then.
	 */
	private Thread thread = null;
	
	/**
	 * menuX first holds the widest main label, then becomes the centred left edge: a width of 176
	 * and a widest label of 60 give 88-30=58. The other menus reuse this edge.
	 */
	MenuCanvas()
	{
		items = mainItems;
		for(int c=0;c<items.length;c++)
			if(GMIDlet.getInstance().smallFont.stringWidth(Strings.getString(items[c])) > menuX)
				menuX = GMIDlet.getInstance().smallFont.stringWidth(Strings.getString(items[c]));
		menuX = getWidth()/2-menuX/2;
	}
	
	public void run()
	{
		if(state == STATE_LOADING)
		{
			loadSettings();
			// pick the on/off label of each option from the stored settings
			for(int c=0;c<optionItems.length;c++)
			{
				// An entry holding 6, 8 or 10 is swapped for its partner id when the matching
				// setting is 0; settings[1] drives the music label.
				if(optionItems[c] == 6) optionItems[c] = (GMIDlet.getInstance().settings[1] == 1 ? 6 : 7);
				if(optionItems[c] == 8) optionItems[c] = (GMIDlet.getInstance().settings[2] == 1 ? 8 : 9);
				if(optionItems[c] == 10) optionItems[c] = (GMIDlet.getInstance().settings[0] == 1 ? 10 : 11);
			}
			GMIDlet.getInstance().panelImages = ImageLoader.loadImages("a",this);
			GMIDlet.getInstance().music = new byte[MUSIC_SIZE];
			try
			{
				// A single read() may return fewer than 5329 bytes, so this reads on until the
				// buffer is full.
				new DataInputStream(getClass().getResourceAsStream("/m")).readFully(GMIDlet.getInstance().music,0,MUSIC_SIZE);
				// Music starts only when settings[1] is 1, the same flag that ids 6 and 7 toggle.
				if(GMIDlet.getInstance().settings[1] == 1) playMidi(GMIDlet.getInstance().music,0);
			}
			catch(Exception e){e.printStackTrace(); }
			GMIDlet.getInstance().popSound = new byte[97];
			try { new DataInputStream(getClass().getResourceAsStream("/pop")).readFully(GMIDlet.getInstance().popSound,0,97); }
			catch(Exception e){
				e.printStackTrace(); 
			}
			loadScores();
			// The digit strip is cut into ten 6x7 images by drawing it shifted left by c*6; digit
			// 3 draws from x=-18, so strip pixels 18 to 23 land in its image.
			for(int c=0;c<10;c++)
			{
				GMIDlet.getInstance().digitImages[c] = Image.createImage(6,7);
				GMIDlet.getInstance().digitImages[c].getGraphics().drawImage(GMIDlet.getInstance().panelImages[6],-(c*6),0,Graphics.LEFT|Graphics.TOP);
			}
			// loadGame sets game to null on failure, so the resume list is used only when the
			// saved game was read. The game's showNotify and hideNotify run once without it being
			// shown.
			if(hasSavedGame())
			{
				game = new GameScreen();
				loadGame();
				if(game != null) 
				{
					items = resumeItems;
					game.showNotify();
					game.hideNotify();
				}
			}
			logoX = getWidth()/2 - GMIDlet.getInstance().panelImages[0].getWidth()/2;
			// state must be STATE_MENU before showNotify, so the thread it starts takes the
			// animation branch while this loading thread returns.
			state = STATE_MENU;
			repaint();
			serviceRepaints();
			thread = null;
			showNotify();
		}
		else
		{
			Random r = new Random();
			while(stopped == false)
			{
				if(flashing)
				{
					// The sparkle rises 1 px per 100 ms tick and advances a frame whenever flashY
					// is a multiple of 3, so it ends after 8 frames.
					flashY--;
					if(flashY % 3 == 0)
					{
						flashFrame++;
						if(flashFrame == 8) flashing = false;
					}
					repaint();
					serviceRepaints();
				}
				// r.nextInt()%10 is 0 for about one value in ten, whatever its sign, so a sparkle
				// starts on roughly one idle tick in ten.
				if(flashing == false && r.nextInt() % 10 == 0)
				{
					flashing = true;
					// Math.abs is needed because nextInt()%n can be negative; x stays 10 px short
					// of the logo's right edge and y stays in its lower half.
					flashX = Math.abs(r.nextInt() % (GMIDlet.getInstance().panelImages[0].getWidth()-10))+logoX;
					flashY = Math.abs(r.nextInt() % (GMIDlet.getInstance().panelImages[0].getHeight()/2))+GMIDlet.getInstance().panelImages[0].getHeight()/2;
					flashFrame = 0;
					repaint();
					serviceRepaints();					
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) { }
			}
			// Clearing thread lets the next showNotify start a new worker.
			thread = null;
		}
	}
	
	protected void paint(Graphics g)
	{
		g.setFont(GMIDlet.getInstance().smallFont);
		switch(state)
		{
			case STATE_LOADING:
				g.setColor(0,0,0);
				g.fillRect(0,0,getWidth(),getHeight());
				g.setColor(255,255,255);
				g.drawString(getLocalizedText(Strings.LOADING)+"..."+GMIDlet.getInstance().loadingProgress+"%",getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.BASELINE);
			break;
			case STATE_MENU:
			{
				// The list is centred on half the logo height with rows of font height+2: a 160 px
				// logo, 6 items and a 12 px font give 80-42=38.
				menuY = GMIDlet.getInstance().panelImages[0].getHeight()/2-(items.length*(GMIDlet.getInstance().smallFont.getHeight()+2))/2;
				g.drawImage(GMIDlet.getInstance().panelImages[0],logoX,0,Graphics.LEFT|Graphics.TOP);
				for(int c=0;c<items.length;c++)
				{
					g.setColor(0,0,0);
					// A black copy 1 px down and right gives the white text a shadow.
					g.drawString(getLocalizedText(items[c]),menuX+1,menuY+(c*(GMIDlet.getInstance().smallFont.getHeight()+2))+1,Graphics.LEFT|Graphics.TOP);
					g.setColor(255,255,255);
					g.drawString(getLocalizedText(items[c]),menuX,menuY+(c*(GMIDlet.getInstance().smallFont.getHeight()+2)),Graphics.LEFT|Graphics.TOP);
				}
				g.drawImage(GMIDlet.getInstance().panelImages[5],menuX-(GMIDlet.getInstance().panelImages[5].getWidth()+1),menuY+selected*(GMIDlet.getInstance().smallFont.getHeight()+2)-2,Graphics.LEFT|Graphics.TOP);
			}
			break;
			case STATE_SCORES:
			{
				menuY = GMIDlet.getInstance().panelImages[0].getHeight()/2-(SCORE_COUNT*(GMIDlet.getInstance().smallFont.getHeight()+2))/2;
				String seperator = " ... ";
				g.drawImage(GMIDlet.getInstance().panelImages[0],logoX,0,Graphics.LEFT|Graphics.TOP);
				for(int c=0;c<SCORE_COUNT;c++)
				{
					g.setColor(0,0,0);
					g.drawString(names[c] +seperator+ scores[c], getWidth()/2+1,menuY+(c*(GMIDlet.getInstance().smallFont.getHeight()+2))+1,Graphics.HCENTER|Graphics.TOP);
					g.setColor(255,255,255);
					g.drawString(names[c] +seperator+ scores[c], getWidth()/2,menuY+(c*(GMIDlet.getInstance().smallFont.getHeight()+2)),Graphics.HCENTER|Graphics.TOP);
				}
			}
			break;
		}
		if(flashing)
		{
			// The 10x10 clip shows one frame of the sparkle strip, shifted left by flashFrame*10;
			// the full clip is restored afterwards.
			g.setClip(flashX,flashY,10,10);
			g.drawImage(GMIDlet.getInstance().panelImages[36],flashX-(flashFrame*10),flashY,Graphics.LEFT|Graphics.TOP);
			g.setClip(0,0,getWidth(),getHeight());
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		if(state == STATE_LOADING) return;
		// Any key leaves the score table.
		if(state == STATE_SCORES)
		{
			state = STATE_MENU;
			repaint();		
			return;
		}
		// Activation is handled first; the same key then still goes through the UP and DOWN checks
		// below.
		if(keyCode == SOFT_KEY_LEFT || getGameAction(keyCode) == Canvas.FIRE)
		{
			if(items == mainItems || items == resumeItems)
			{
				switch(items[selected])
				{
					case 0:
						// The old game's stopped flag is set before it is replaced.
						if(game != null) game.stopped = true;
						game = new GameScreen();
						Display.getDisplay(GMIDlet.getInstance()).setCurrent(game);
					break;
					case 1:
						items = optionItems;
						selected = 0;
					break;
					case 2:
						state = STATE_SCORES;
						repaint();
					break;
					case 3:
						Display.getDisplay(GMIDlet.getInstance()).setCurrent(new InstructionsScreen());
						// Instructions and exit return early because the display changes, so no
						// repaint is needed.
						return;
					case 4:
						Display.getDisplay(GMIDlet.getInstance()).setCurrent(game);
					break;
					case 5:
						GMIDlet.exitGame();
						return;
				}			
			}
			else if(items == optionItems)
			{
				switch(items[selected])
				{
					// Each toggle swaps the label id in place and stores the flag; only the music
					// toggle acts at once.
					case 6: 	optionItems[selected] = 7; GMIDlet.getInstance().settings[1] = 0; stopMusic(); break;
					case 7:		optionItems[selected] = 6; GMIDlet.getInstance().settings[1] = 1; playMidi(GMIDlet.getInstance().music,0); break;
					case 8: 	optionItems[selected] = 9;GMIDlet.getInstance().settings[2] = 0; break;
					case 9: 	optionItems[selected] = 8;GMIDlet.getInstance().settings[2] = 1; break;
					case 10: 	optionItems[selected] = 11; GMIDlet.getInstance().settings[0] = 0; break;
					case 11:	optionItems[selected] = 10; GMIDlet.getInstance().settings[0] = 1; break;
					// Leaving the options saves settings and returns to the list that matches
					// whether a game exists, with the cursor on the second entry.
					case 12:
						if(game != null)
							items = resumeItems;
						else
							items = mainItems;
						saveSettings();
						selected = 1;
					break;
				}
			}
		}
		int action = getGameAction(keyCode);
		if(action == Canvas.UP)
		{
			selected--;
			// UP and DOWN wrap around the ends of the current list.
			if(selected == -1) selected = items.length-1;
		}
		if(action == Canvas.DOWN)
		{
			selected++;
			if(selected == items.length) selected = 0;
		}
		repaint();
		serviceRepaints();
	}
	
	public void setMenu(boolean showContinue)
	{
		if(showContinue) items = resumeItems;
		else items = mainItems;
	}
	
	/**
	 * The whole settings array is kept as record 1; the first save adds it and later saves
	 * overwrite it. Failures are ignored.
	 */
	public void saveSettings()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE,true);
			boolean write = (rs.getNumRecords() == 0);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(GMIDlet.getInstance().settings);
			if(write) rs.addRecord(bo.toByteArray(),0,bo.toByteArray().length);
			else rs.setRecord(1,bo.toByteArray(),0,bo.toByteArray().length);
			rs.closeRecordStore();
		}catch(Exception e){}
	}
	
	public void loadSettings()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE,true);
			boolean write = (rs.getNumRecords() == 0);
			// A stored record replaces the settings array outright; with no record, the three
			// flags default to 1 in the existing array.
			if(!write)
				GMIDlet.getInstance().settings = rs.getRecord(1);
			else{
				GMIDlet.getInstance().settings[0] = 1;
				GMIDlet.getInstance().settings[1] = 1;
				GMIDlet.getInstance().settings[2] = 1;
			}
			rs.closeRecordStore();
		}catch(Exception e){}
	}
	
	public void showNotify() 
	{ 
		// stopped is cleared before the thread check, so a worker that has not yet seen stopped
		// keeps looping and no second one is started.
		stopped = false;
		if(thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
		if(GMIDlet.getInstance().settings[1] == 1) playMidi(GMIDlet.getInstance().music,0);
	}
	public void hideNotify() 
	{  
		stopped = true;
		if(GMIDlet.getInstance().settings[1] == 1) stopMusic();
	}
	
	public void loadScores()
	{
		try
		{
			// With no records, every slot gets "XXX" and 0; otherwise record c+1 holds an int
			// score followed by a UTF name.
			RecordStore rs = RecordStore.openRecordStore(SCORES_STORE,true);
			if(rs.getNumRecords() == 0)
			{
				for(int c=0;c<SCORE_COUNT;c++)
				{
					names[c] = "XXX";
					scores[c] = 0;
				}
			}
			else
				for(int c=0;c<SCORE_COUNT;c++)
				{
					byte[] data = rs.getRecord(c+1);
					ByteArrayInputStream bi = new ByteArrayInputStream(data);
				    DataInputStream di = new DataInputStream(bi);
				    scores[c] = di.readInt();
				    names[c] = di.readUTF();
				}
			rs.closeRecordStore();
		}catch(Exception e){e.printStackTrace(); }
	}
	
	public void saveScores()
	{
		try{
			RecordStore rs = RecordStore.openRecordStore(SCORES_STORE,true);
			// On an empty store the five addRecord calls create ids 1 to 5 in order, matching the
			// ids loadScores reads.
			boolean write = (rs.getNumRecords() == 0);
			for(int c=0;c<SCORE_COUNT;c++)
			{
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
		        DataOutputStream dout = new DataOutputStream(bo);
		        dout.writeInt(scores[c]);
		        dout.writeUTF(names[c]);
		        if(write) rs.addRecord(bo.toByteArray(),0,bo.toByteArray().length);
		        else rs.setRecord(c+1,bo.toByteArray(),0,bo.toByteArray().length);
			}
			rs.closeRecordStore();
		}catch(Exception e){e.printStackTrace(); }			
	}
	
	public void saveGame()
	{
		try
		{			
			RecordStore rs = RecordStore.openRecordStore(GAME_STORE,true);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bo);
			// Cells are written row by row, each as the Header's bytes or a single 0xff for empty,
			// then every rowInfo array, then nine ints in the order loadGame reads them.
			for(int r=0;r<10;r++)
				for(int c=0;c<10;c++)
					if(game.grid[r][c] != null)
						dout.write(game.grid[r][c].toBytes());
					else
						dout.writeByte(0xff);
			for(int c=0;c<10;c++)
				dout.write(game.rowInfo[c]);
			dout.writeInt(game.level);
			dout.writeInt(game.score);
			dout.writeInt(game.scrollOffset);
			dout.writeInt(game.scrollTick);
			dout.writeInt(game.colorCount);
			dout.writeInt(game.levelGoal);
			dout.writeInt(game.tickDelay);
			dout.writeInt(game.lives);
			dout.writeInt(game.state);
			// addRecord is used every time; loadGame reads only record 1 and then deletes the
			// store.
			rs.addRecord(bo.toByteArray(),0,bo.toByteArray().length);			
			rs.closeRecordStore();
		}catch(Exception e){e.printStackTrace();}
	}
	
	public boolean hasSavedGame()
	{
		boolean result = false;
		try{
			// Opening without create throws when the store is absent, leaving result false.
			RecordStore rs = RecordStore.openRecordStore(GAME_STORE,false);
			rs.closeRecordStore();
			result = true;
		}catch(Exception e){}
		return result;
	}
	public void loadGame()
	{
		RecordStore rs = null;
		try
		{			
			rs = RecordStore.openRecordStore(GAME_STORE,false);
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bi = new ByteArrayInputStream(data);
		    DataInputStream di = new DataInputStream(bi);
		    for(int r=0;r<10;r++)
				for(int c=0;c<10;c++)
				{
					byte imageId = di.readByte();
					// A cell is read as a tag byte, two ints and three bytes, so toBytes must
					// produce that layout; a tag of 0xff reads back as an empty cell.
					if(imageId != (byte)0xff)
					{
						game.grid[r][c] = new Header();
						game.grid[r][c].tag=imageId;
						game.grid[r][c].x=di.readInt();
						game.grid[r][c].y=di.readInt();
						game.grid[r][c].kind=di.readByte();
						game.grid[r][c].flags=di.readByte();
						game.grid[r][c].mode=di.readByte();
					}
					else
						game.grid[r][c] = null;
				}
			for(int c=0;c<10;c++)
			{
				// Each row contributes exactly two bytes here.
				game.rowInfo[c][0] = di.readByte();
				game.rowInfo[c][1] = di.readByte();
			}
			game.level = di.readInt();
			game.score = di.readInt();
			game.scrollOffset = di.readInt();
			game.scrollTick = di.readInt();
			game.colorCount = di.readInt();
			game.levelGoal = di.readInt();
			game.tickDelay = di.readInt();
			game.lives = di.readInt();
			game.state = di.readInt();
			rs.closeRecordStore();
			// Deleting the store after a good read means a saved game can be resumed only once.
			RecordStore.deleteRecordStore(GAME_STORE);
		}catch(Exception e){e.printStackTrace();game = null;
			// An unreadable save is dropped too, so that the next save starts a new store.
			try{ rs.closeRecordStore(); RecordStore.deleteRecordStore(GAME_STORE); }catch(Exception x){}}
	}
	
	/**
	 * Equal scores do not qualify, so ties rank below older entries.
	 */
	public int findScoreSlot(int score)
	{
		// The first slot whose score is beaten; -1 means no place.
		for(int c=0;c<SCORE_COUNT;c++)
			if(scores[c] < score)
				return c;
		return -1;
	}
	
	public void insertScore(int slot,String name,int score)
	{
		// Entries from slot down shift one place and the last is dropped. With scores
		// 50,40,30,20,10, a score of 35 gets slot 2: 20 moves to slot 4, 30 to slot 3, then 35
		// goes in slot 2. slot must be 0 to 4, since -1 would index out of range.
		for(int c=SCORE_COUNT-1;c>slot;c--)
		{
			scores[c] = scores[c-1];
			names[c] = names[c-1];
		}
		scores[slot] = score;
		names[slot] = name;
	}
}

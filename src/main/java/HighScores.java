import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the five best times for each of six levels in one record store, cached in arrays. A second
 * store holds a single saved-game record.
 */
public class HighScores {
	// Dimensions of the box
	private int width;
	private int height;
	
	// Display formatting
	private Font titleFont;
	private Font textFont;
	
	// Difficulty of current scores
	private int level;
	
	// Keep track of all the records
	private RecordStore scoreStore;
	
	// The record store for the saved game overwrites itself each time
	private RecordStore gameStore;
	public boolean hasSavedGame = false;

	
	/**
	 * Indexed by level 0..5, the same number that forms the tens digit of a slot byte.
	 */
	private static final String[] levelNames = {
		"GT - Easy",
		"GT - Medium",
		"GT - Hard",
		"Normal - Easy",
		"Normal - Medium",
		"Normal - Hard",
	};
	
	// Cached copies of the records (still stored in the record store)
	private String[][] names;
	private int[][]  times;
	private int[][]  recordIds;
	
	/**
	 * Records are found by store name, so renaming either store leaves existing data behind.
	 */
	private static final String scoreStoreName = "GTSudoTms";
	private static final String gameStoreName = "GTSudoGame";
	/**
	 * A slot byte is level*10 + position, with position 1..5. For example, level 2 position 3 is
	 * stored as 23, and the largest value, 55, fits in one byte.
	 */
	private static final int SLOTS_PER_LEVEL = 5;
	private static final int LEVEL_COUNT = 6;
	
					   // slot(1) + name(11) + time(4) = 16 bytes
	private static final int RECORD_SIZE = 1 +        11 +       4;	
	
	public HighScores(int width, int height) {
		// Create the fonts to display the scores
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		textFont = Font.getFont(Font.FACE_MONOSPACE, 
							    Font.STYLE_PLAIN, 
							    Font.SIZE_MEDIUM);
		
		this.width = width;
		this.height = height;
		this.level = 0;
		
		names = new String[LEVEL_COUNT][SLOTS_PER_LEVEL];
		times = new int[LEVEL_COUNT][SLOTS_PER_LEVEL];
		recordIds = new int[LEVEL_COUNT][SLOTS_PER_LEVEL];

		// Open the store, hasSavedGame defaults to false (same as if the store can't be opened)
		if (openScoreStore() && openGameStore()) {
			try {
				// Check if we have any records (ie. first run), if not create the defaults
				if (scoreStore.getNumRecords() == 0) {
					// On first run, 30 placeholder records are written with an empty name and time
					// 0. Time 0 marks an empty slot everywhere in this class.
					for (int u=0; u<LEVEL_COUNT; u++)
						for (int v=0; v<SLOTS_PER_LEVEL; v++)
						scoreStore.addRecord(
							buildRecord(v+1+u*10, "", 0), 0, RECORD_SIZE);
				}
				
				// Stays false unless both stores opened.
				hasSavedGame = gameStore.getNumRecords() > 0;
			}
			catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/** Checks if the specified score can be added to the list */
	public boolean isQualifying(int seconds, int diff) {
		// Any empty slot qualifies. Otherwise the time qualifies unless it is at or after all five
		// stored times.
		int betterThanCnt = 0;
		
		// Check if the score store was initialized correctly
		if (scoreStore == null)
			return false;
		
		// Check if the score is for a supported difficulty level
		if (diff < 0 || diff >= LEVEL_COUNT)
			return false;
			
		// Load the existing score list
		loadScores();

		// Loop over each existing record
		for (int u=0; u<SLOTS_PER_LEVEL; u++) {
			// If the score is at or after an existing record then
			// the score doesn't quality.
			if (seconds >= times[diff][u])
				betterThanCnt++;
			
			// Empty slots in the list imply the score should be added
			// We can skip ahead as there won't be any real records 
			// coming up in the list
			if (times[diff][u] == 0)
				return true;
		}
		
		// Check if all slots are full and none are empty
		if (betterThanCnt >= SLOTS_PER_LEVEL)
			return false;
		
		return true;
	}
	
	/** Adds the score to the list */
	public boolean addScore(int seconds, int diff, String name) {
		// betterThanCnt counts occupied slots with a time at or before seconds, and becomes the
		// new 0-based position, so ties go after existing entries. For example, times
		// 60,90,120,0,0 and 100 seconds give a count of 2, and the score lands in slot 3.
		int betterThanCnt = 0;
		
		// Check if the score store was initialized correctly
		if (scoreStore == null)
			return false;
		
		// Load the existing score list
		loadScores();

		// Loop over each existing record
		for (int u=0; u<SLOTS_PER_LEVEL; u++) {
			// If the new score is at or after an existing record then
			// we can increase our counter. But make sure we skip unoccupied slots
			if (seconds >= times[diff][u] && times[diff][u] != 0)
				betterThanCnt++;
		}

		// Check if all slots are full and none are empty
		if (betterThanCnt >= SLOTS_PER_LEVEL)
			return false;
		
		// Add the record
		try {
			// Skip existing scores that are better, shift up those less than
			// the new score by changing their slot number.
			for (int u=betterThanCnt; u<SLOTS_PER_LEVEL-1; u++) {
				// Record ids come from the cache just filled by loadScores. Entries from the new
				// position to index 3 move down one slot: index u becomes position u+2, so u=2 at
				// level 1 becomes 14.
				byte[] b = scoreStore.getRecord(recordIds[diff][u]);
				b[0] = (byte) ((u+1) + 1 + diff*10);
				scoreStore.setRecord(recordIds[diff][u], b, 0, RECORD_SIZE);
			}
			
			// Remove the last (worst) score
			scoreStore.deleteRecord(recordIds[diff][SLOTS_PER_LEVEL-1]);

			// Insert the new score
			byte[] b = buildRecord(betterThanCnt+1 + diff*10, name, seconds);
			// The added record gets a fresh id. loadScores places it by its slot byte, not by id.
			scoreStore.addRecord(b, 0, RECORD_SIZE);
		}
		catch (RecordStoreException ex){
			ex.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * The store is created if missing. Returns false only when no store was obtained.
	 */
	boolean openScoreStore() {
		try {
			scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
		}
		catch (RecordStoreException ex) {
		}
		
		if (scoreStore == null)
			return false;
		return true;
	}
	
	boolean openGameStore() {
		try {
			gameStore = RecordStore.openRecordStore(gameStoreName, true);
		}
		catch (RecordStoreException ex) {
		}
		
		if (gameStore == null)
			return false;
		return true;
	}
	
	void closeStores() {
		try {
			if (scoreStore != null)
				scoreStore.closeRecordStore();
			if (gameStore != null)
				gameStore.closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Layout: byte 0 is the slot, bytes 1..11 the name as the low byte of each char, and bytes
	 * 12..15 the time in big-endian order. Names shorter than 11 are padded with spaces so
	 * charAt(10) exists, and longer ones are cut to 11. For example, "Ann" is stored as "Ann" plus
	 * 8 spaces.
	 */
	byte[] buildRecord(int slot, String name, int time) {
		byte[] record = new byte[RECORD_SIZE];
		
		//Slot number
		record[0] = (byte) (slot & 0xFF);
		
		//Name
		if (name.length() < 11)
			name += "                ";
		for (int u=1; u<=11; u++)
			record[u] = (byte) name.charAt(u-1);
		
		//Time
		writeInt(record, 12, time);
		
		return record;
	}
	
	/**
	 * Masked so the slot reads as 0..255 rather than a negative byte.
	 */
	int readSlot(byte[] record) {
		return record[0] & 0xFF;
	}
	
	/**
	 * Padding spaces stay in the returned name. On a short record, the characters read so far are
	 * returned.
	 */
	String readName(byte[] record) {
		int u;
		String str = "";
		
		try {
			for (u=1; u<=11; u++)
				str += (char) record[u];
		}
		catch (Exception ex) {
		}
		
		return str;
	}
	
	int readTime(byte[] record) {
		return readInt(record, 12);
	}
	
	/** Loads the scores from the persistent store */
	public void loadScores() {
		
		// Check if the score store was initialized correctly
		if (scoreStore == null)
			return;

		try {
			// Load all the stored record 
			RecordEnumeration scoreIter;
			// Enumeration order is unspecified, so each record's position comes from its slot
			// byte.
			scoreIter = scoreStore.enumerateRecords(null, null, false);
			
			// Loop over each record
			while (scoreIter.hasNextElement()) {
				int id = scoreIter.nextRecordId();
				byte[] buf = scoreStore.getRecord(id);
				
				// Parse the binary record
				int slot = readSlot(buf);
				// Slot 23 gives numInSet 2 and difficulty 2. Records whose units digit is 6..9 are
				// skipped.
				int numInSet = (slot % 10) - 1;
				int difficulty = slot / 10;
					
				// Make sure this records slot number is in the expected range for 
				// its difficulty level
				if (numInSet < SLOTS_PER_LEVEL) {
					// Save record details into temporary memory
					recordIds[difficulty][numInSet] = id;
					names[difficulty][numInSet] = readName(buf);
					times[difficulty][numInSet] = readTime(buf);
				}
			}
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Every record is deleted and the 30 defaults are re-added under new ids.
	 */
	public void resetScores() {
		try {
			// Load all the stored record 
			RecordEnumeration scoreIter;
			scoreIter = scoreStore.enumerateRecords(null, null, false);
			
			// Loop over each record
			while (scoreIter.hasNextElement()) {
				int id = scoreIter.nextRecordId();
				scoreStore.deleteRecord(id);
			}
			
			
			// Recreate the default records
			for (int u=0; u<LEVEL_COUNT; u++)
				for (int v=0; v<SLOTS_PER_LEVEL; v++)
					scoreStore.addRecord(buildRecord(v+1+u*10, "", 0), 0, RECORD_SIZE);
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * hasSavedGame becomes false only if every deletion succeeded.
	 */
	public void clearSavedGame() {
		try {
			// Load all the stored record 
			RecordEnumeration scoreIter;
			scoreIter = gameStore.enumerateRecords(null, null, false);
			
			// Loop over each record
			while (scoreIter.hasNextElement()) {
				int id = scoreIter.nextRecordId();
				gameStore.deleteRecord(id);
			}
			
			hasSavedGame = false;
		}
		catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The store is cleared first so it holds one record. The first 328 bytes of buf are written,
	 * so buf must be at least that long.
	 */
	public void saveGame(byte[] buf) {
		clearSavedGame();
		
        try {
			gameStore.addRecord(buf, 0, 328);
			hasSavedGame = true;
		} 
        catch (Exception e) {
			e.printStackTrace();
		}	
    }

	/**
	 * Takes the first record, the only one saveGame leaves.
	 */
	public byte[] loadSavedGame() {
		byte[] buf = null;
		
		if (!hasSavedGame)
			return null;
		
		try {
			// Load all the stored record 
			RecordEnumeration scoreIter;
			scoreIter = gameStore.enumerateRecords(null, null, false);
			
			buf = scoreIter.nextRecord();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return buf;
	}

	/** Reads an int in network byte order */
	public static int readInt(byte[] buf, int offset) {
		// For example, bytes 00 00 01 2C give 300. This is the inverse of writeInt.
		return ((buf[offset+0] & 0xff) << 24) | 
			   ((buf[offset+1] & 0xff) << 16) |
			   ((buf[offset+2] & 0xff) << 8) |
			   (buf[offset+3] & 0xff);
	}
	
	/** Writes an int in network byte order */
	public static void writeInt(byte[] buf, int offset, int n) {
		buf[offset+0] = (byte) ((n >> 24) & 0xFF);
		buf[offset+1] = (byte) ((n >> 16) & 0xFF);
		buf[offset+2] = (byte) ((n >> 8) & 0xFF);
		buf[offset+3] = (byte) ((n >> 0) & 0xFF);
	}
	
	/** Formats a time given as number of seconds */
	public static String formatTime(long secs) {
		// For example, 125 gives "2m5s", with seconds not zero-padded. Zero or negative input
		// gives "Invalid Time".
		int minutes = (int) (secs / 60);
		int seconds = (int) (secs % 60);
		
		if (secs <= 0)
			return "Invalid Time";
		
		return "" + minutes + "m" + seconds + "s";
	}
	
	/**
	 * Must be 0..5, because paint indexes levelNames and the caches with it.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	/** Draws the box with the current list of scores */
	public void paint(Graphics g) {
		int titleHeight;
		int uBorder = 5;
		int spacing, listHeight, offsetY;
		int i;
		
		// Scores are reloaded while showing the first level of a table (0 or 3), so once per
		// table shown. Other levels draw from the cache.
		if (level % (LEVEL_COUNT / 2) == 0)
			loadScores();		

		// Clear the area for the box
		g.setColor(ScreenDraw.PALE_YELLOW);
		g.fillRect(0, 0, width, height);
		
		// Draw a title on top
		g.setColor(ScreenDraw.BLACK);
		g.setFont(titleFont);
		titleHeight = titleFont.getHeight();
		g.drawString("Best Times", width/2, 0, Graphics.HCENTER | Graphics.TOP);
		g.drawString(levelNames[level],
					 width/2, titleHeight,
					 Graphics.HCENTER | Graphics.TOP);
		
		// Draw the box in the center of the screen
		g.setFont(textFont);
		spacing = textFont.getHeight();
		// Five text rows plus 8 pixels of border. With a 15-pixel font, this gives 83.
		listHeight = spacing * SLOTS_PER_LEVEL + (2 * uBorder - 2);
		offsetY = (height - 2*titleHeight - listHeight) / 2;
		
		// To avoid the screen being completely filled with the box, we
		// put a cap on how large it can get
		if (offsetY > 10) {
			int border = 10;
			
			// For example, with height 200, title height 20 and list height 83, offsetY is 38. The
			// list grows to 111, offsetY becomes 19 (59 after the titles), and spacing becomes 20.
			listHeight += offsetY - border;
			offsetY = offsetY / 2;
			spacing = (listHeight - (2 * uBorder - 2)) / SLOTS_PER_LEVEL;
		}
		offsetY += 2*titleHeight;
		
		//  .. the box to fill
		g.setColor(ScreenDraw.WHITE);
		g.fillRect(uBorder, offsetY, width - 2*uBorder, listHeight);
		
		// .. and the boxes border
		g.setColor(ScreenDraw.BLACK);
		g.drawRect(uBorder, offsetY, width - 2*uBorder, listHeight);
		g.drawRect(uBorder + 1, offsetY + 1, 
				   width - 2*uBorder - 2, listHeight - 2);
		
		// Loop over each item and display it
		boolean noScores = true;
		for (i=0; i<SLOTS_PER_LEVEL; i++) {
			// Make sure this slot is occupied
			if (times[level][i] != 0) {
				noScores = false;
				
				String name = names[level][i];
				String time = formatTime(times[level][i]);
			
				// Draw the text
				g.drawString(name, 
						     uBorder+4, offsetY+4+i*spacing, 
						     Graphics.LEFT | Graphics.TOP);
				// Right-aligned 4 pixels inside the box's right edge.
				g.drawString(time, 
						     uBorder+width-2*uBorder-4, offsetY+4+i*spacing, 
						     Graphics.RIGHT | Graphics.TOP);
			}
		}
		
		// If the level has zero valid scores, print a message
		if (noScores) {
			g.drawString("No scores", 
						 width/2, 
						 offsetY+listHeight/2 - spacing/2,
					     Graphics.HCENTER | Graphics.TOP);			
		}
	}
	
	public void showNextLevel(Canvas screen, int keyAction) {
		// Cycles through levels 0..5.
		level = (level + 1) % LEVEL_COUNT;
		
		// screen must be a GameScreen, because levels 0 and 3 call showMainMenu on it.
		if (level == 0 || level == LEVEL_COUNT / 2)
			((GameScreen)screen).showMainMenu();
		screen.repaint();
	}
}

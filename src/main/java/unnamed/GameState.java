/*
 * Holds the game's global state in static fields, along with the routines that read and write it:
 * settings and campaign progress kept in a five-record store, sound loading and playback gated by
 * the sound setting, font slot setup, random quip selection, tile-to-screen projection, and the
 * loading panel with its progress bar. Progress is packed into two bytes: progressBits holds the
 * level and current opponent, and allyBits holds the recruited allies and a resting ally.
 * saveFlags builds those bytes from the public fields and decodeFlags unpacks them. openStore must
 * succeed before any save or load call, because those calls use saveStore directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
	// General game state
	public static boolean enteringCheat;
	public static boolean ready;
	/**
	 * Campaign level, kept in the low five bits of progressBits; winning at level 17 resets it to
	 * 0.
	 */
	public static int level;
	public static boolean won;
	public static boolean battleQuit;
	/**
	 * -1 means no opponent; saved as opponent+1 in the top three bits of progressBits.
	 */
	public static int opponent;
	public static int joiningAlly;
	/**
	 * Saved as restingAlly+1 in the top three bits of allyBits; -1 means none and saves as 0.
	 */
	public static byte restingAlly;
	public static byte chosenAlly;

	// Progress bar
	public static int progress;

	// Persistent storage
	private static RecordFile saveStore;
	/**
	 * Record 3: bits 0-4 hold the level and bits 5-7 hold opponent+1. Example: level 7 with
	 * opponent 2 packs to 7 | 3<<5 = 103.
	 */
	private static byte progressBits;
	/**
	 * Record 4: bits 0-4 mark recruited allies by index, and bits 5-7 hold restingAlly+1.
	 */
	private static byte allyBits;
	private static final String STORE_NAME = "FG";

	// Sound and music
	public static final boolean soundEnabled;
	public static final boolean cheatsEnabled;
	private static boolean soundOn;
	private static boolean dialoguesOn;
	public static int zapSound;
	public static int smashSound;
	public static int enemyDestroyedSound;
	public static int errorSound;
	public static int healSound;
	public static int moveSound;
	public static int playerDestroyedSound;
	public static int bgmHandle;

	public static byte titleFont;
	public static byte textFont;
	/**
	 * jingleCount and soundCount together size the SoundManager table in loadSounds.
	 */
	private static int jingleCount;
	private static int soundCount;

	// Game objects
	public static AnimatedSprite[] softKeyIcons;
	public static AnimatedSprite[] arrowSprites;
	public static byte[] textData;
	public static Menu battle;
	public static MainScreen menuScreen;

	// Battle music and jingles
	public static boolean battleMusicOn;
	public static int battleMusic;
	public static boolean defeatJingleOn;
	public static int defeatJingle;
	public static boolean victoryJingleOn;
	public static int victoryJingle;

	// Display
	public static int screenWidth;
	public static int screenHeight;
	public static boolean debugMode;
	public static boolean keepImagesLoaded;
	public static boolean showMenu;
	public static boolean showHelp;
	public static boolean lowMemory;
	public static boolean clipWalls;
	public static boolean altTiles;
	public static boolean pendingSave;

	public static int tileWidth;
	public static int tileHeight;

	static
	{
		progress = 0;

		titleFont = 1;
		textFont = 2;
		jingleCount = 3;

		bgmHandle = 0;
		zapSound = 0;
		smashSound = 0;
		soundCount = 8;
		enemyDestroyedSound = 0;
		errorSound = 0;
		healSound = 0;
		moveSound = 0;
		playerDestroyedSound = 0;

		progressBits = 0;
		allyBits = 0;

		tileWidth = 40;
		tileHeight = 20;

		enteringCheat = false;
		defeatJingleOn = true;
		battleMusicOn = true;
		victoryJingleOn = true;
		battleMusic = 0;
		defeatJingle = 0;
		victoryJingle = 0;
		level = 0;
		joiningAlly = -1;
		opponent = -1;
		restingAlly = -1;
		chosenAlly = -1;
		// soundOn is only a default from the app properties; loadSettings replaces it with the
		// stored value.
		soundOn = BitmapText.getAppBoolean("MIDlet-Sound-Def", false);
		soundEnabled = BitmapText.getAppBoolean("MIDlet-Sound-En", false);
		cheatsEnabled = BitmapText.getAppBoolean("MIDlet-Cheats-En", false);
		debugMode = false;
		keepImagesLoaded = true;
		showMenu = false;
		showHelp = false;
		ready = false;
		dialoguesOn = true;
		softKeyIcons = new AnimatedSprite[2];
		arrowSprites = new AnimatedSprite[4];
		battleQuit = false;
		won = false;

		// Screen size is read once, at class load, and used by every layout calculation below.
		screenHeight = GameCanvas2.getScreenHeight();
		screenWidth = GameCanvas2.getScreenWidth();
	}

	/**
	 * Returns a text index for a random quip by speaker and mood. Speakers 0-4 each have a base
	 * and three consecutive mood slices, chosen by rollRange. Speakers 11 and 12 share the leader
	 * table: moods 0-2 there are consecutive slices, while moods 3 and 4 use their own offsets.
	 * Any other speaker returns 0.
	 */
	public static final int pickQuip(byte speaker, byte mood)
	{
		int count = 0;
		int first = 0;
		int result = 0;

		switch (speaker)
		{
			case 0:
				result = Constants.quipBase0 + rollRange(Constants.quipCountA0, Constants.quipCountA1, Constants.quipCountA2, mood);
				break;

			case 1:
				result = Constants.quipBase1 + rollRange(Constants.quipCountB0, Constants.quipCountB1, Constants.quipCountB2, mood);
				break;

			case 2:
				result = Constants.quipBase2 + rollRange(Constants.quipCountC0, Constants.quipCountC1, Constants.quipCountC2, mood);
				break;

			case 3:
				result = Constants.quipBase3 + rollRange(Constants.quipCountD0, Constants.quipCountD1, Constants.quipCountD2, mood);
				break;

			case 4:
				result = Constants.quipBase4 + rollRange(Constants.quipCountE0, Constants.quipCountE1, Constants.quipCountE2, mood);
				break;

			case 11:
			case 12:
				switch (mood)
				{
					case 0:
						count = Constants.leaderQuipCount0;
						break;
					case 1:
						count = Constants.leaderQuipCount1;
						first = Constants.leaderQuipCount0;
						break;
					case 2:
						first = Constants.leaderQuipCount0 + Constants.leaderQuipCount1;
						count = Constants.leaderQuipCount2;
						break;
					case 3:
						count = Constants.leaderQuipCount3;
						first = Constants.leaderQuipOffset3;
						break;
					case 4:
						count = Constants.leaderQuipCount4;
						first = Constants.leaderQuipOffset4;
						break;
				}
				// Math.abs of a remainder in (-count, count) gives 0 to count-1. count must be
				// nonzero, so mood must be 0 to 4 here.
				result = first + Math.abs(BitmapText.random.nextInt() % count);
				result = Constants.leaderQuipBase + result;
				break;
		}
		return result;
	}

	/**
	 * Picks a random index inside the slice for mood: slice 0 starts at 0, slice 1 after count0,
	 * slice 2 after count0+count1. Example: counts 3, 4, 5 with mood 2 give 7 plus 0..4, so 7 to
	 * 11. Only moods 0-2 set a nonzero limit, which the modulo needs.
	 */
	private static int rollRange(int count0, int count1, int count2, byte mood)
	{
		int result = 0;
		int limit = 0;

		switch (mood)
		{
			case 0:
				limit = count0;
				result = 0;
				break;
			case 1:
				limit = count1;
				result = count0;
				break;
			case 2:
				limit = count2;
				result = count0 + count1;
				break;
		}
		return result + Math.abs(BitmapText.random.nextInt() % limit);
	}

	/**
	 * Fills the font slots. Slots 1 and 2 (titleFont and textFont) are bitmap fonts built from
	 * glyph sheets and textData, so textData must already be loaded. The remaining slots are
	 * system fonts with differing parameters, and slot 0 is left selected at the end.
	 */
	public static final void loadFonts()
	{
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 16744448, 0);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 0, 5);

		Image[] imageRow = BitmapText.getImageRow(Constants.glyphSheetA);
		BitmapText.setImageSlot(imageRow[0], textData,
			Constants.fontMetricsA, titleFont);

		imageRow = BitmapText.getImageRow(Constants.glyphSheetB);
		BitmapText.setImageSlot(imageRow[0], textData,
			Constants.fontMetricsB, textFont);

		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 8453888, 7);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 16711680, 8);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 8421504, 9);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.altFontSize, 0, 6);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.altFontStyle, BitmapText.fontSize, 16777215, 3);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.altFontStyle, BitmapText.altFontSize, 16777215, 4);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 16711680, 10);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 65280, 11);

		BitmapText.selectSlot(0);
	}

	public static final void loadSounds()
	{
		// Capacity covers the eight sounds loaded below plus jingleCount more.
		SoundManager.init(soundCount + jingleCount);
		bgmHandle = SoundManager.load("/FamilyGuyFat", 0x0, 1, true, false);
		enemyDestroyedSound = SoundManager.load("/EnemyDestroyed", 0x0, 1, true, true);
		errorSound = SoundManager.load("/Error", 0x0, 1, true, true);
		healSound = SoundManager.load("/Heal", 0x0, 1, true, true);
		moveSound = SoundManager.load("/Move", 0x0, 1, true, true);
		playerDestroyedSound = SoundManager.load("/PlayerDestroyed", 0x0, 1, true, true);
		smashSound = SoundManager.load("/Smash", 0x0, 1, true, true);
		zapSound = SoundManager.load("/Zap", 0x0, 1, true, true);
	}

	public static final int loadSound(String path)
	{
		return SoundManager.load(path, 7, 1, true, false);
	}

	public static final void playSound(int id)
	{
		if (soundOn)
		{
			SoundManager.enable();
			SoundManager.play(id);
		}
	}

	/**
	 * Unlike playSound, this is not gated on soundOn, so toggleSound can halt the music right
	 * after turning sound off.
	 */
	public static final void stopSound(int id)
	{
		SoundManager.stop(id);
	}

	/**
	 * Screen x of a tile on the diamond grid, with columns and rows counted from 1: each step in
	 * either moves half a tile right. Example with tileWidth 40: col 3, row 2 gives (2+1)*20 = 60.
	 * Row 0 uses the column alone; negative rows give 0.
	 */
	public static final int tileX(int col, int row)
	{
		int result = 0;
		int half = tileWidth / 2;
		if (row >= 1)
		{
			result = ((col - 1) * half) + ((row - 1) * half);
		}
		else if (row == 0)
		{
			result = (col - 1) * half;
		}
		return result;
	}

	/**
	 * Screen y of a tile: each column moves half a tile up and each row half a tile down. With
	 * tileHeight 20 this reduces to 94 - 10*col + 10*row, so col 3, row 2 gives 84.
	 */
	public static final int tileY(int col, int row)
	{
		return (((tileHeight / 2) * tileHeight) - (((tileHeight / 2) * col) + ((tileHeight / 2 - row) *
			(tileHeight / 2)) + 6));
	}

	/**
	 * Opens the save store and discards any store whose record 0 version is not 1. With create
	 * true and no usable store, it builds a new one with records 0 to 4 (version, sound,
	 * dialogues, progress, allies), seeded from the current fields. Returns whether a store is
	 * open.
	 */
	public static final boolean openStore(boolean create)
	{
		int version;

		if (saveStore == null)
		{
			saveStore = RecordFile.openStore(STORE_NAME, false);

			if (saveStore.isOpen() == false)
			{
				saveStore = null;
			}
			else
			{
				version = loadVersion();
				if (version != 1)
				{
					// The store is closed before it is deleted. saveStore is then cleared so the
					// create branch below can rebuild it.
					closeStore();
					RecordFile.deleteStore(STORE_NAME);
					saveStore = null;
				}
			}
		}

		if (saveStore == null && create)
		{
			saveStore = RecordFile.openStore(STORE_NAME, true);

			// The records must exist before the writes below can fill them.
			saveStore.appendEmptyRecord(0, 0);
			saveStore.appendEmptyRecord(1, 0);
			saveStore.appendEmptyRecord(2, 0);
			saveStore.appendEmptyRecord(3, 0);
			saveStore.appendEmptyRecord(4, 0);

			saveStore.writeByte(0, (byte) 1);
			saveStore.writeBoolean(1, soundOn);
			saveStore.writeBoolean(2, dialoguesOn);
			saveStore.writeByte(3, progressBits);
			saveStore.writeByte(4, allyBits);
		}

		return saveStore != null;
	}

	public static final void closeStore()
	{
		if (saveStore != null)
		{
			if (saveStore.isOpen())
			{
				saveStore.closeStore();
			}
		}
	}

	/**
	 * Clears level, opponent, recruited allies and resting ally, then writes all settings; this
	 * needs an open store.
	 */
	public static final void resetProgress()
	{
		progressBits = 0;
		allyBits = 0;
		chosenAlly = -1;
		decodeFlags();
		saveSettings();
	}

	public static final boolean isReset()
	{
		return progressBits == 0;
	}

	private static byte loadVersion()
	{
		return saveStore.readByte(0);
	}

	public static final void saveSettings()
	{
		saveSoundFlag();
		saveDialoguesFlag();
		saveFlags();
	}

	public static final void saveFlags()
	{
		// level is assumed to fit in five bits, since the opponent is ORed into bits 5-7.
		progressBits = (byte) level;

		if (opponent != -1)
		{
			progressBits = (byte) (progressBits | (1 + opponent) << 5);
		}

		// Keeps the recruited-ally bits and replaces only the resting-ally field.
		allyBits &= 31;
		allyBits = (byte) (allyBits | (1 + restingAlly) << 5);

		saveStore.writeByte(3, progressBits);
		saveStore.writeByte(4, allyBits);
	}

	public static final void saveSoundFlag()
	{
		saveStore.writeBoolean(1, soundOn);
	}

	public static final void saveDialoguesFlag()
	{
		saveStore.writeBoolean(2, dialoguesOn);
	}

	public static final void loadSettings()
	{
		soundOn = saveStore.readBoolean(1);
		dialoguesOn = saveStore.readBoolean(2);

		progressBits = saveStore.readByte(3);
		allyBits = saveStore.readByte(4);
		decodeFlags();
	}

	/**
	 * The 224 mask also strips the sign bits a negative byte gains when widened, so a stored field
	 * of 4 still decodes to 3. Example: 103 gives level 7 and opponent 2.
	 */
	private static void decodeFlags()
	{
		level = progressBits & 31;
		opponent = ((progressBits & 224) >>> 5) - 1;
		restingAlly = (byte) (((allyBits & 224) >>> 5) - 1);
	}

	public static final boolean hasAllies()
	{
		return (allyBits & 31) != 0;
	}

	/**
	 * Only indexes 0-4 are recruited-ally bits; higher indexes land in the resting-ally field.
	 */
	public static final boolean hasAlly(byte index)
	{
		return ((allyBits & (1 << index)) != 0);
	}

	public static final int countAllies()
	{
		int count = 0;
		byte i;

		for (i = 0; i < 5; i++)
		{
			if (hasAlly(i))
			{
				count++;
			}
		}
		return count;
	}

	public static final boolean isSoundOn()
	{
		return soundOn;
	}

	/**
	 * Saves the new setting at once, and stops the background music when sound is turned off.
	 */
	public static final void toggleSound()
	{
		soundOn = !soundOn;
		saveSoundFlag();
		if (soundOn == false)
		{
			stopSound(bgmHandle);
		}
	}

	public static final boolean areDialoguesOn()
	{
		return dialoguesOn;
	}

	public static final void toggleDialogues()
	{
		dialoguesOn = !dialoguesOn;
		saveDialoguesFlag();
	}

	/**
	 * Updates progress after a battle, unless a cheat is being entered. A win advances the level,
	 * and on every third level the beaten opponent joins as an ally and the opponent is cleared.
	 * Winning at level 17 resets all progress and returns before the resting-ally update. Example:
	 * a win at level 5 with opponent 1 gives level 6, joiningAlly 1 and ally bit 1 set.
	 */
	public static final void recordBattleResult(boolean battleWon, boolean allyLost)
	{
		if (enteringCheat == false)
		{
			won = battleWon;

			if (battleWon)
			{
				if (level == 0x11)
				{
					resetProgress();
					return;
				}
				else
				{
					level++;
					if (level % 3 == 0)
					{
						joiningAlly = opponent;
						allyBits = (byte) (allyBits | 1 << joiningAlly);
						opponent = -1;
					}
				}
			}

			// A lost ally is set to rest in the saved flags; otherwise any resting ally is
			// cleared.
			if (allyLost)
			{
				restingAlly = chosenAlly;
			}
			else
			{
				restingAlly = -1;
			}
			saveFlags();
		}
	}

	/**
	 * When set, the next panel draw first blanks the whole screen and then clears this flag.
	 */
	public static boolean needsClear = false;

	/**
	 * Draws the panel without advancing the progress bar.
	 */
	public static final int drawPanel(Graphics g, int kind)
	{
		return drawPanelAnimated(g, kind, 0);
	}

	/**
	 * Draws a rounded box near the centre of the screen. Kind 0 shows the loading text, 2 the
	 * please-wait text, 1 the level name plus a progress bar, and any other positive kind the bar
	 * alone. Each bar draw adds step to progress until it reaches 200; the next draw after that
	 * resets it to 0. Returns the updated progress.
	 */
	public static final int drawPanelAnimated(Graphics g, int kind, int step)
	{
		if (needsClear)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			needsClear = false;
		}

		int boxX = screenWidth / 4 - 6;
		int topY = screenHeight / 4 + screenHeight / 8;
		int width = screenWidth / 2 + 12;
		int height = screenHeight / 4 + 10;
		int textWidth = 0;
		int barX = screenWidth / 4;
		int barY = screenHeight / 2;
		int barWidth = screenWidth / 2;

		g.setColor(0xFF9934);
		g.fillRoundRect(boxX, topY, width, height, 10, 10);
		g.setColor(0);
		g.drawRoundRect(boxX, topY, width, height, 10, 10);

		if (kind == 0 || kind == 2)
		{
			BitmapText.selectSlot(GameState.titleFont);

			short text = 0;
			if (kind == 0)
			{
				text = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.loadingText);
				textWidth = BitmapText.stringWidth(GameState.textData, text);
			}
			else
			{
				text = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.pleaseWaitText);
				textWidth = BitmapText.stringWidth(GameState.textData, text);
			}
			BitmapText.drawText(g, GameState.textData, text,
				(GameState.screenWidth / 2) - (textWidth / 2) + 1,
				(topY + height / 3) + 6, Graphics.TOP | Graphics.LEFT);
		}
		else if (kind > 0)
		{
			if (kind == 1)
			{
				BitmapText.selectSlot(GameState.titleFont);
				int offset = GameState.level + Constants.LEVEL_NAME_BASE;
				short textRef = BitmapText.readShort(GameState.textData, Constants.textTable, offset);
				textWidth = BitmapText.stringWidth(GameState.textData, textRef);
				BitmapText.drawText(g, GameState.textData, textRef,
					(GameState.screenWidth / 2) - (textWidth / 2),
					topY + height / 3, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0);
			g.fillRect(barX, barY + 15, barWidth, 10);
			// The local progress shadows the field, which is why the field is always written
			// qualified. The field's 0 to 200 range is scaled to barWidth.
			int progress = (GameState.progress * barWidth) / 200;
			g.setColor(0xFF0000);
			progress -= 2;

			int fillWidth = progress;
			// This equals screenWidth/2 - 2, the inside of the one-pixel bar frame. Example:
			// screenWidth 176 gives 86; at full progress 88-2+5 = 91 exceeds it, so the fill is
			// cut to 86 wide from barX+1.
			int fillLimit = ((0xC8 * GameState.screenWidth / 2) / 200) - 2;

			// Keep the bar inside the frame
			if (fillWidth + 5 > fillLimit)
			{
				fillWidth = fillLimit - 5;
			}

			g.fillRect(barX + 1, barY + 16, fillWidth + 5, 8);

			if (GameState.progress < 200)
			{
				GameState.progress += step;
			}
			else
			{
				GameState.progress = 0;
			}
		}
		return GameState.progress;
	}
}

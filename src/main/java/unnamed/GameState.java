package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{
	// General game state
	public static boolean inputLocked;
	public static boolean ready;
	public static int level;
	public static boolean won;
	public static boolean gameOver;
	public static int selectedWeapon;
	public static int lastWeapon;
	public static byte pendingWeapon;
	public static byte pendingSlot;

	// Progress bar
	public static int progress;

	// Persistent storage
	private static RecordFile saveStore;
	private static byte flagsA;
	private static byte flagsB;
	private static final String STORE_NAME = "FG";

	// Sound and music
	public static final boolean soundEnabled;
	public static final boolean cheatsEnabled;
	private static boolean soundOn;
	private static boolean musicOn;
	public static int zapSound;
	public static int smashSound;
	public static int enemyDestroyedSound;
	public static int errorSound;
	public static int healSound;
	public static int moveSound;
	public static int playerDestroyedSound;
	public static int bgmHandle;

	public static byte slotA;
	public static byte slotB;
	private static int extraOffset;
	private static int baseOffset;

	// Game objects
	public static AnimatedSprite[] enemies;
	public static AnimatedSprite[] bullets;
	public static byte[] textData;
	public static Menu bank;
	public static MainScreen recordStore;

	// Cooldowns
	public static boolean canMove;
	public static int timer;
	public static boolean canFire;
	public static int fireTimer;
	public static boolean canJump;
	public static int jumpTimer;

	// Display
	public static int screenWidth;
	public static int screenHeight;
	public static boolean debugMode;
	public static boolean showHud;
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

		slotA = 1;
		slotB = 2;
		extraOffset = 3;

		bgmHandle = 0;
		zapSound = 0;
		smashSound = 0;
		baseOffset = 8;
		enemyDestroyedSound = 0;
		errorSound = 0;
		healSound = 0;
		moveSound = 0;
		playerDestroyedSound = 0;

		flagsA = 0;
		flagsB = 0;

		tileWidth = 40;
		tileHeight = 20;

		inputLocked = false;
		canFire = true;
		canMove = true;
		canJump = true;
		timer = 0;
		fireTimer = 0;
		jumpTimer = 0;
		level = 0;
		lastWeapon = -1;
		selectedWeapon = -1;
		pendingWeapon = -1;
		pendingSlot = -1;
		soundOn = BitmapText.getAppBoolean("MIDlet-Sound-Def", false);
		soundEnabled = BitmapText.getAppBoolean("MIDlet-Sound-En", false);
		cheatsEnabled = BitmapText.getAppBoolean("MIDlet-Cheats-En", false);
		debugMode = false;
		showHud = true;
		showMenu = false;
		showHelp = false;
		ready = false;
		musicOn = true;
		enemies = new AnimatedSprite[2];
		bullets = new AnimatedSprite[4];
		gameOver = false;
		won = false;

		screenHeight = GameCanvas2.getScreenHeight();
		screenWidth = GameCanvas2.getScreenWidth();
	}

	public static final int rollDamage(byte mode, byte index)
	{
		int b0 = 0;
		int i = 0;
		int j = 0;
		int result = 0;

		switch (mode)
		{
			case 0:
				result = Constants.damageBase0 + rollRange(Constants.rangeA0, Constants.rangeA1, Constants.rangeA2, index);
				break;

			case 1:
				result = Constants.damageBase1 + rollRange(Constants.rangeB0, Constants.rangeB1, Constants.rangeB2, index);
				break;

			case 2:
				result = Constants.damageBase2 + rollRange(Constants.rangeC0, Constants.rangeC1, Constants.rangeC2, index);
				break;

			case 3:
				result = Constants.damageBase3 + rollRange(Constants.rangeD0, Constants.rangeD1, Constants.rangeD2, index);
				break;

			case 4:
				result = Constants.damageBase4 + rollRange(Constants.rangeE0, Constants.rangeE1, Constants.rangeE2, index);
				break;

			case 11:
			case 12:
				switch (index)
				{
					case 0:
						b0 = Constants.rollBase0;
						break;
					case 1:
						b0 = Constants.rollBase1;
						i = Constants.rollBase0;
						break;
					case 2:
						int b1 = Constants.rollBase0;
						int b2 = Constants.rollBase1;
						i = b1 + b2;
						b0 = Constants.rollBase2;
						break;
					case 3:
						b0 = Constants.rollBase3;
						i = Constants.rollOffset3;
						break;
					case 4:
						b0 = Constants.rollBase4;
						i = Constants.rollOffset4;
						break;
				}
				result = i + Math.abs(BitmapText.random.nextInt() % b0);
				result = Constants.rollResultBase + result;
				break;
		}
		return result;
	}

	private static int rollRange(int base, int range, int offset, byte index)
	{
		int result = 0;
		int limit = 0;

		switch (index)
		{
			case 0:
				limit = base;
				result = 0;
				break;
			case 1:
				limit = range;
				result = base;
				break;
			case 2:
				limit = offset;
				result = base + range;
				break;
		}
		return result + Math.abs(BitmapText.random.nextInt() % limit);
	}

	public static final void loadImages()
	{
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 16744448, 0);
		BitmapText.setFontSlot(BitmapText.fontFace, BitmapText.fontStyle, BitmapText.fontSize, 0, 5);

		Image[] imageRow = BitmapText.getImageRow(Constants.imageRowA);
		BitmapText.setImageSlot(imageRow[0], textData,
			Constants.slotImageA, slotA);

		imageRow = BitmapText.getImageRow(Constants.imageRowB);
		BitmapText.setImageSlot(imageRow[0], textData,
			Constants.slotImageB, slotB);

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
		SoundManager.init(baseOffset + extraOffset);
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
			soundOn = true;
			SoundManager.enable();
			SoundManager.play(id);
		}
	}

	public static final void stopSound(int id)
	{
		SoundManager.stop(id);
	}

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

	public static final int tileY(int col, int row)
	{
		int result = 0;
		result = (((tileHeight / 2) * tileHeight) - (((tileHeight / 2) * col) + ((tileHeight / 2 - row) *
			(tileHeight / 2)) + 6));
		return result;
	}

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
					closeStore();
					RecordFile.deleteStore(STORE_NAME);
					saveStore = null;
				}
			}
		}

		if (saveStore == null && create)
		{
			saveStore = RecordFile.openStore(STORE_NAME, true);

			saveStore.appendEmptyRecord(0, 0);
			saveStore.appendEmptyRecord(1, 0);
			saveStore.appendEmptyRecord(2, 0);
			saveStore.appendEmptyRecord(3, 0);
			saveStore.appendEmptyRecord(4, 0);

			saveStore.writeByte(0, (byte) 1);
			saveStore.writeBoolean(1, soundOn);
			saveStore.writeBoolean(2, musicOn);
			saveStore.writeByte(3, flagsA);
			saveStore.writeByte(4, flagsB);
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

	public static final void resetState()
	{
		flagsA = 0;
		flagsB = 0;
		pendingSlot = -1;
		decodeFlags();
		saveSettings();
	}

	public static final boolean isReset()
	{
		boolean stat = false;
		if (flagsA == 0)
		{
			stat = true;
		}
		return stat;
	}

	private static byte loadVersion()
	{
		return saveStore.readByte(0);
	}

	public static final void saveSettings()
	{
		saveSoundFlag();
		saveMusicFlag();
		saveFlags();
	}

	public static final void saveFlags()
	{
		flagsA = 0;
		flagsA = (byte) level;

		if (selectedWeapon != -1)
		{
			flagsA = (byte) (flagsA | (1 + selectedWeapon) << 5);
		}

		flagsB &= 31;
		flagsB = (byte) (flagsB | (1 + pendingWeapon) << 5);

		saveStore.writeByte(3, flagsA);
		saveStore.writeByte(4, flagsB);
	}

	public static final void saveSoundFlag()
	{
		saveStore.writeBoolean(1, soundOn);
	}

	public static final void saveMusicFlag()
	{
		saveStore.writeBoolean(2, musicOn);
	}

	public static final void loadSettings()
	{
		soundOn = saveStore.readBoolean(1);
		musicOn = saveStore.readBoolean(2);

		flagsA = saveStore.readByte(3);
		flagsB = saveStore.readByte(4);
		decodeFlags();
	}

	private static void decodeFlags()
	{
		level = flagsA & 31;
		selectedWeapon = ((flagsA & 224) >>> 5) - 1;
		pendingWeapon = (byte) (((flagsB & 224) >>> 5) - 1);
	}

	public static final boolean hasWeapons()
	{
		int flag = flagsB & 31;
		int value = 0x0;
		return flag != value;
	}

	public static final boolean hasFlag(byte index)
	{
		return ((flagsB & (1 << index)) != 0);
	}

	public static final int countFlags()
	{
		int count = 0;
		byte i;

		for (i = 0; i < 5; i++)
		{
			if (hasFlag(i))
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

	public static final void toggleSound()
	{
		soundOn = !soundOn;
		saveSoundFlag();
		if (soundOn == false)
		{
			stopSound(bgmHandle);
		}
	}

	public static final boolean isMusicOn()
	{
		return musicOn;
	}

	public static final void toggleMusic()
	{
		musicOn = !musicOn;
		saveMusicFlag();
	}

	public static final void onKeyAction(boolean bWon, boolean bSelectedWeapon)
	{
		if (inputLocked == false)
		{
			won = bWon;

			if (bWon)
			{
				if (level == 0x11)
				{
					resetState();
					return;
				}
				else
				{
					level++;
					if (level % 3 == 0)
					{
						lastWeapon = selectedWeapon;
						flagsB = (byte) (flagsB | 1 << lastWeapon);
						selectedWeapon = -1;
					}
				}
			}

			if (bSelectedWeapon)
			{
				pendingWeapon = pendingSlot;
			}
			else
			{
				pendingWeapon = -1;
			}
			saveFlags();
		}
	}

	public static final int identity(int i)
	{
		return i;
	}

	public static boolean needsClear = false;

	public static final int drawPanel(Graphics g, int i0)
	{
		return drawPanelAnimated(g, i0, 0);
	}

	public static final int drawPanelAnimated(Graphics g, int i0, int i1)
	{
		if (needsClear)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			needsClear = false;
		}

		int centerX = screenWidth / 4 - 6;
		int topY = screenHeight / 4 + screenHeight / 8;
		int width = screenWidth / 2 + 12;
		int height = screenHeight / 4 + 10;
		int textWidth = 0;
		int textHeight = 0;
		int barX = screenWidth / 4;
		int barY = screenHeight / 2;
		int clip = 0;
		int barWidth = screenWidth / 2;

		g.setColor(0xFF9934);
		g.fillRoundRect(centerX, topY, width, height, 10, 10);
		g.setColor(0);
		g.drawRoundRect(centerX, topY, width, height, 10, 10);

		if (i0 == 0 || i0 == 2)
		{
			BitmapText.selectSlot(GameState.slotA);

			short text = 0;
			if (i0 == 0)
			{
				text = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.hintTextA);
				textWidth = BitmapText.stringWidth(GameState.textData, text);
			}
			else
			{
				text = BitmapText.readShort(GameState.textData, Constants.textTable, Constants.hintTextB);
				textWidth = BitmapText.stringWidth(GameState.textData, text);
			}
			BitmapText.drawText(g, GameState.textData, text,
				(GameState.screenWidth / 2) - (textWidth / 2) + 1,
				(topY + height / 3) + 6, 20);
		}
		else if (i0 > 0)
		{
			if (i0 == 1)
			{
				BitmapText.selectSlot(GameState.slotA);
				int offset = GameState.level + Constants.textOffset;
				short textRef = BitmapText.readShort(GameState.textData, Constants.textTable, offset);
				textWidth = BitmapText.stringWidth(GameState.textData, textRef);
				BitmapText.drawText(g, GameState.textData, textRef,
					(GameState.screenWidth / 2) - (textWidth / 2),
					topY + height / 3, 20);
			}

			g.setColor(0);
			g.fillRect(barX, barY + 15, barWidth, 10);
			int progress = (GameState.progress * barWidth) / 200;
			g.setColor(0xFF0000);
			progress -= 2;

			int fillWidth = progress;
			int fillLimit = ((0xC8 * GameState.screenWidth / 2) / 200) - 2;

			// Keep the bar inside the frame
			if (fillWidth + 5 > fillLimit)
			{
				fillWidth = fillLimit - 5;
			}

			g.fillRect(barX + 1, barY + 16, fillWidth + 5, 8);

			Object temp0 = null;
			Object temp1 = null;

			if (GameState.progress < 200)
			{
				GameState.progress += i1;
			}
			else
			{
				GameState.progress = 0;
			}
		}
		return GameState.progress;
	}
}

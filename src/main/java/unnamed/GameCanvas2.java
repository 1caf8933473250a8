/*
 * Runs the game's frame loop on a full-screen canvas. Key events are normalised, turned into
 * one-bit key masks and held in a bounded queue. The loop thread in run() swaps in the pending
 * screen, updates the static frame timing, applies the queued keys to the screen, asks for a
 * repaint, then waits on the canvas monitor until paint() has drawn the frame. paint() draws the
 * current screen, through a private back buffer when the platform does not double-buffer. A false
 * return from the screen's draw ends the loop and destroys the MIDlet.
 */
package unnamed;

import fensaro.FamilyGuy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameCanvas implements Runnable
{
	/**
	 * Mask of non-directional key bits that processKeys forwards to the screen's onKey; bits
	 * outside it still update heldKeys but are not forwarded.
	 */
	public int keyBits;
	public Renderable screen;
	
	private int heldKeys;
	private int axisX;
	private int axisY;
	private int queueSize;
	/**
	 * Pending key events: a press is stored with the top bit set, a release without it, and the
	 * low 31 bits hold the bit from keyToBit.
	 */
	private int[] keyQueue;
	private int queueLen;
	private boolean running;
	
	private Graphics backGraphics;
	private Image backBuffer;
	
	public static int state = 0;
	private static int screenWidth;
	private static int screenHeight;
	
	private Renderable currentScreen;
	
	public Renderable nextScreen;
	
	/**
	 * Holds 1 while running, 2 plus reason bits 32 and 64 while paused, and 4 once the loop has
	 * ended; run() only swaps screens while bit 16 is clear.
	 */
	private int stateFlags;
	private boolean needsRedraw;
	
	/**
	 * Milliseconds between the starts of the last two frames, never negative.
	 */
	public static int frameDelta;
	public static long lastFrameTime;
	public static int frameCount;
	
	public GameCanvas2()
	{
		this.keyBits = 0x1E1FFFF;
		this.running = true;
		this.stateFlags = 0;
		this.needsRedraw = true;
		// Must be set before init(), which sizes the key queue from it.
		this.queueSize = 30;
		init();
	}
	
	private void init()
	{
		this.stateFlags = 1;
		this.allocKeyQueue();
		
		this.setFullScreenMode(true);
		
		// Read after switching to full-screen mode, so the size covers the whole display.
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		
		BitmapText.initClipSize();
		
		// Seeds the clock so the first frame's delta measures the time since construction.
		lastFrameTime = System.currentTimeMillis();
		
		// Without platform double buffering, paint() draws into this screen-sized image and copies
		// it out with one drawImage.
		if (!this.isDoubleBuffered()) {
			backBuffer = ResourceLoader.createBlankImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}
	}
	
	public final void showNotify()
	{
		if (currentScreen != null) {
			currentScreen.onShow();	
		}
		
		// Makes the next paint() reset translation and clip, since the canvas was hidden.
		this.needsRedraw = true;
	}
	
	public final void hideNotify()
	{
		if (currentScreen != null) {
			currentScreen.onHide();
		}
	}
	
	private void allocKeyQueue()
	{
		this.keyQueue = new int[this.queueSize];
	}
	
	public final void setPaused(boolean paused, boolean byApp)
	{
		if (paused) 
		{
			// Entering pause from another state replaces the whole word with 2 before the reason
			// bit is added. Example: pause by the app, then by the system, gives 2|64|32 = 98.
			// Resuming by the app clears 64 and leaves 34, still paused. Resuming by the system
			// then clears 32, and with no reason bit left the word becomes 1.
			if ((this.stateFlags & 2) == 0) {
				this.stateFlags = 2;
			}
			
			this.stateFlags |= byApp ? 64 : 32;
		}
		else if ((stateFlags & 2) != 0)
		{
			this.stateFlags &= byApp ? -65 : -33;
			
			if ((this.stateFlags & 0x60) == 0) {
				this.stateFlags = 1;
			}
		}
	}
	
	public final synchronized void queueKeyPress(int keyCode)
	{
		// Presses are dropped while the text state reads 22 and the cheat flag is off; releases
		// are still queued, so keys already held can clear.
		if (BitmapText.getState() == 22 && Menu.cheatEnabled == false) {
			return;
		}
		
		int gameAction = 0;
		
		try
		{
			// A code the mapper rejects leaves gameAction at 0, so keyToBit can match it only by
			// its raw code.
			gameAction = KeyMapper.mapKey(this, keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		int keyBit = keyToBit(gameAction, keyCode);
		
		// When 30 events are already pending, the event is dropped; the queue empties only when
		// processKeys runs.
		if (this.queueLen < this.queueSize) {
			this.keyQueue[this.queueLen++] = 0x80000000 | keyBit;
		}
	}
	
	public final synchronized void queueKeyRelease(int keyCode)
	{
		int gameAction = 0;
		
		try {
			gameAction = KeyMapper.mapKey(this, keyCode);
		} catch (IllegalArgumentException e) {
		}
		
		int keyBit = keyToBit(gameAction, keyCode);
		
		if (this.queueLen < this.queueSize) {
			this.keyQueue[this.queueLen++] = keyBit;
		}
	}
	
	public final int mapKey(int key)
	{
		if (this.currentScreen != null) {
			return this.currentScreen.remapKey(key);
		}
		
		return key;
	}

	public final void processKeys()
	{
		for (int i = 0; i < this.queueLen; i++)
		{
			// Zero entries come from codes that keyToBit could not map, and they are skipped.
			int key = this.keyQueue[i] & 2147483647;
			boolean isDown = (keyQueue[i] & -2147483648) != 0;
			
			if (key != 0)
			{
				key = this.mapKey(key);
				
				if (isDown) {
					this.heldKeys |= key;
				} else {
					this.heldKeys &= ~key;
				}
				
				if ((key & (KeyCodes.UP | KeyCodes.DOWN | KeyCodes.LEFT | KeyCodes.RIGHT)) != 0)
				{
					if (isDown)
					{
						// Only a key that maps to exactly one direction bit matches a case; a
						// combined mask leaves the axes unchanged but still reports them.
						switch (key & (KeyCodes.UP | KeyCodes.DOWN | KeyCodes.LEFT | KeyCodes.RIGHT))
						{
							case KeyCodes.UP:
								axisY = -1;
								break;
							case KeyCodes.DOWN:
								axisY = 1;
								break;
							case KeyCodes.LEFT:
								axisX = -1;
								break;
							case KeyCodes.RIGHT:
								axisX = 1;
						}
					}
					else
					{
						// On release an axis returns to 0 only if the opposite direction is not
						// held; heldKeys has already dropped the released bit.
						switch (key & (KeyCodes.UP | KeyCodes.DOWN | KeyCodes.LEFT | KeyCodes.RIGHT))
						{
							case KeyCodes.UP:
								if ((heldKeys & KeyCodes.DOWN) == 0) {
									axisY = 0;
								}
								break;
							case KeyCodes.DOWN:
								if ((heldKeys & KeyCodes.UP) == 0) {
									axisY = 0;
								}
								break;
							case KeyCodes.LEFT:
								if ((heldKeys & KeyCodes.RIGHT) == 0) {
									axisX = 0;
								}
								break;
							case KeyCodes.RIGHT:
								if ((heldKeys & KeyCodes.LEFT) == 0) {
									axisX = 0;
								}
								break;
						}
					}
					
					this.screen.onDirection(axisX, axisY);
				}
				else if ((key & keyBits) != 0) {
					this.screen.onKey(key, isDown);
				}
			}
		}
		
		this.queueLen = 0;
	}
	
	private int keyToBit(int gameAction, int keyCode)
	{
		// Codes -1 to -4 become bits 0 to 3 (-3 gives 1 << 2 = 4). Digits take bits 4 to 13 ('0'
		// gives 16), star and pound take bits 14 and 15, and FIRE to GAME_D take bits 16 to 20
		// through 1 << (8 + action). Anything else returns 0.
		if (keyCode < -4 || keyCode > -1)
		{
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				return 1 << 4 + (keyCode - KEY_NUM0);
			}
			
			if (keyCode == KEY_STAR) {
				return 16384;
			}
			
			if (keyCode == KEY_POUND) {
				return 32768;
			}
			
			switch (keyCode)
			{
				case -7:
					return KeyCodes.rightSoftKey;
				case -6:
					return KeyCodes.leftSoftKey;
				default:
					break;
			}
			
			if (gameAction >= FIRE && gameAction <= GAME_D) {
				return 1 << (8 + gameAction);
			}
			
			return 0;
		}
		
		return 1 << -keyCode - 1;
	}

	public final void run()
	{
		synchronized (this)
		{
			while (true)
			{
				try
				{
					// The old reference is dropped and the collector runs before the next screen
					// becomes current.
					if (this.currentScreen != this.nextScreen && (this.stateFlags & 16) == 0)
					{
						if (this.currentScreen != null) {
							this.currentScreen = null;
						}
						
						System.gc();
						this.currentScreen = this.nextScreen;
						this.screen = this.currentScreen;
					}
					
					long frameStart = lastFrameTime;
					
					lastFrameTime = System.currentTimeMillis();
					// Clamped at 0 in case the clock steps backwards.
					frameDelta = Math.max((int)(lastFrameTime - frameStart), 0);
					frameCount += 1;
					
					this.processKeys();
					
					// running goes false once the screen's draw in paint() has returned false.
					if (!this.running)
					{
						this.stateFlags = 4;
						BitmapText.getMidlet().notifyDestroyed();
						FamilyGuy.gameLoop = null;
						
						return;
					}
					
					// paint() is synchronized on this canvas, so it can run only while this thread
					// waits below.
					this.repaint();
				}
				finally
				{
					// paint() notifies once the frame is drawn
					try {
						wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	public final synchronized void paint(Graphics g)
	{
		Graphics screenGraphics = null;
		
		// Drawing goes to the back buffer, and the real graphics is kept for the copy in finally.
		if (this.backGraphics != null) {
			screenGraphics = g;
			g = backGraphics;
		}
		
		try
		{
			if (this.needsRedraw)
			{
				this.needsRedraw = false;
				// Undoes any leftover translation before the full-screen clip is set.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				BitmapText.setClipRect(g, 0, 0, screenWidth, screenHeight);
				GraphicsFactory.create(g);
			}
			
			// With no screen yet, run() is still woken so it can install one.
			if (this.currentScreen == null)
			{
				this.notify();
				
				return;
			}
			
			this.running = this.currentScreen.draw(g);
			BitmapText.stateTimer -= 1;
		}
		finally
		{
			if (this.backGraphics != null) {
				screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			this.notify();
		}
	}
	
	public static final int getScreenWidth()
	{
		return screenWidth;
	}
	
	public static final int getScreenHeight()
	{
		return screenHeight;
	}
	
	public final void keyPressed(int k)
	{
		switch (k)
		{
			case -23:
			case -14:
				k = -10;
				break;
			case -21:
				k = -7;
				break;
			case -20:
				k = -6;
				break;
			case -13:
				k = -3;
				break;
			case -12:
				k = -4;
				break;
			case -11:
				k = -2;
				break;
			case -10:
				k = -1;
		}
		
		queueKeyPress(k);
	}
	
	public final void keyReleased(int k)
	{
		switch (k)
		{
			case -23:
			case -14:
				k = -10;
				break;
			case -21:
				k = -7;
				break;
			case -20:
				k = -6;
				break;
			case -13:
				k = -3;
				break;
			case -12:
				k = -4;
				break;
			case -11:
				k = -2;
				break;
			case -10:
				k = -1;
		}
		
		queueKeyRelease(k);
	}
}

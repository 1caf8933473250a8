/*
 * Shows a white "Please Wait..." screen as soon as the MIDlet is built. On the first startApp it
 * runs two helper threads in order. The first registers the MIDlet with BitmapText while startApp
 * polls in 50 ms steps until that thread ends. The second then sets up key handling and starts the
 * game. Because gameLoop is static, initGame builds the loop, the menu screen and the loop thread
 * only once; a later call just unpauses the existing loop.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapText;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.GameState;
import unnamed.KeyMapper;
import unnamed.MainScreen;

public class FamilyGuy extends MIDlet {
   /**
    * Shared by all instances; initGame treats null here as "build the loop" and anything else as
    * "resume it".
    */
   public static GameCanvas2 gameLoop;
   public static boolean loaded = false;
   /**
    * Per instance, so a repeated startApp on the same object does nothing.
    */
   public boolean started = false;

   public FamilyGuy() {
      GameCanvas waitScreen = new GameCanvas() {
         // Each repaint also blocks the painting thread for 100 ms.
         public final void paint(Graphics g) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.drawString("Please Wait...", this.getWidth() / 4, this.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

         }
      };
      // The wait screen stays current until initGame replaces it with the game loop canvas.
      Display.getDisplay(this).setCurrent(waitScreen);
   }

   public final void initGame() {
      if (gameLoop == null) {
         gameLoop = new GameCanvas2();
         GameState.menuScreen = new MainScreen(true);
         gameLoop.nextScreen = GameState.menuScreen;
         // The canvas becomes current before its thread starts running.
         Display.getDisplay(this).setCurrent(gameLoop);
         (new Thread(gameLoop)).start();
      } else {
         // The loop already exists, so it is resumed instead of creating a second loop and thread.
         gameLoop.setPaused(false, true);
      }

   }

   public final void pauseApp() {
      GameState.needsClear = true;
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void startGame() {
      // Key mapping is set up before initGame builds the canvas.
      KeyMapper.initDisplay(this);
      this.initGame();
   }

   public final void registerMidlet() {
      BitmapText.setMidlet(this);
   }

   public final void startApp() {
      if (!this.started) {
         this.started = true;
         if (!loaded) {
            // First launch: run the mode 0 loader thread and wait until it finishes
            Thread loaderThread;
            (loaderThread = new Thread() {
               // Selects what run does: 0 registers the MIDlet, any other value starts the game.
               public int mode;
               private final FamilyGuy owner;

               {
                  this.owner = FamilyGuy.this;
                  this.mode = 0;
               }

               public final void run() {
                  if (this.mode == 0) {
                     this.owner.registerMidlet();
                  } else {
                     this.owner.startGame();
                  }

               }
            }).start();
            // Static, so a new instance in the same VM skips the loader thread.
            loaded = true;

            // This waits for registerMidlet to finish before the game thread below is started.
            while (loaderThread.isAlive()) {
               try {
                  Thread.sleep(50L);
               } catch (Exception e) {
               }
            }
         }

         (new Thread() {
            public int mode;
            private final FamilyGuy owner;

            {
               this.owner = FamilyGuy.this;
               // Mode 1 makes this thread call startGame, so game setup runs off the startApp
               // thread.
               this.mode = 1;
            }

            public final void run() {
               if (this.mode == 0) {
                  this.owner.registerMidlet();
               } else {
                  this.owner.startGame();
               }

            }
         }).start();
      }
   }
}

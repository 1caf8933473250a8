/*
 * Provides a full-screen Canvas whose paint draws nothing. It lets other code inject key presses
 * through the normal key handlers and fixes its own mapping between key codes and game actions.
 * getGameAction resolves negative device codes and keypad keys itself and asks the platform only
 * for other codes. getKeyCode goes roughly the other way, but several keys share one action, so
 * the two methods are not exact inverses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   public void paint(Graphics g) {
   }

   /**
    * Goes through keyPressed, so a subclass override handles injected keys exactly like real ones.
    */
   public final void pressKey(int keyCode) {
      this.keyPressed(keyCode);
   }

   public final void releaseKey(int keyCode) {
      this.keyReleased(keyCode);
   }

   // Maps soft keys, arrow keys and the keypad digits to game actions
   public final int getGameAction(int keyCode) {
      int action;
      switch(keyCode) {
      // Negative codes are device-specific keys; both -6 and -3 give LEFT and both -7 and -4 give
      // RIGHT, so soft keys act as left and right.
      case -10:
         action = FIRE;
         break;
      case -7:
         action = RIGHT;
         break;
      case -6:
         action = LEFT;
         break;
      case -4:
         action = RIGHT;
         break;
      case -3:
         action = LEFT;
         break;
      case -2:
         action = DOWN;
         break;
      case -1:
         action = UP;
         break;
      case KEY_POUND:
         action = GAME_D;
         break;
      case KEY_STAR:
         action = GAME_C;
         break;
      case KEY_NUM0:
         // Keys 0, 1 and 3 give 0, the Canvas value for no game action.
         action = 0;
         break;
      case KEY_NUM1:
         action = 0;
         break;
      case KEY_NUM2:
         action = UP;
         break;
      case KEY_NUM3:
         action = 0;
         break;
      case KEY_NUM4:
         action = LEFT;
         break;
      case KEY_NUM5:
         action = FIRE;
         break;
      case KEY_NUM6:
         action = RIGHT;
         break;
      case KEY_NUM7:
         action = GAME_A;
         break;
      case KEY_NUM8:
         action = DOWN;
         break;
      case KEY_NUM9:
         action = GAME_B;
         break;
      default:
         action = super.getGameAction(keyCode);
      }

      return action;
   }

   /**
    * Not an exact inverse: getKeyCode(FIRE) gives KEY_NUM5 although -10 also maps to FIRE, and
    * action 0 gives KEY_NUM1 though 0 and 3 map there too.
    */
   public final int getKeyCode(int gameAction) {
      int keyCode;
      switch(gameAction) {
      case 0:
         keyCode = KEY_NUM1;
         break;
      case UP:
         keyCode = KEY_NUM2;
         break;
      case LEFT:
         keyCode = KEY_NUM4;
         break;
      // 3, 4 and 7 match no Canvas action constant; they and any other value go to the platform.
      case 3:
      case 4:
      case 7:
      default:
         keyCode = super.getKeyCode(gameAction);
         break;
      case RIGHT:
         keyCode = KEY_NUM6;
         break;
      case DOWN:
         keyCode = KEY_NUM8;
         break;
      case FIRE:
         keyCode = KEY_NUM5;
         break;
      case GAME_A:
         keyCode = KEY_NUM7;
         break;
      case GAME_B:
         keyCode = KEY_NUM9;
         break;
      case GAME_C:
         keyCode = KEY_STAR;
         break;
      case GAME_D:
         keyCode = KEY_POUND;
      }

      return keyCode;
   }
}

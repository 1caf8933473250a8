package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   public void paint(Graphics g) {
   }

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
      case -10:
         action = 8;
         break;
      case -7:
         action = 5;
         break;
      case -6:
         action = 2;
         break;
      case -4:
         action = 5;
         break;
      case -3:
         action = 2;
         break;
      case -2:
         action = 6;
         break;
      case -1:
         action = 1;
         break;
      case 35:
         action = 12;
         break;
      case 42:
         action = 11;
         break;
      case 48:
         action = 0;
         break;
      case 49:
         action = 0;
         break;
      case 50:
         action = 1;
         break;
      case 51:
         action = 0;
         break;
      case 52:
         action = 2;
         break;
      case 53:
         action = 8;
         break;
      case 54:
         action = 5;
         break;
      case 55:
         action = 9;
         break;
      case 56:
         action = 6;
         break;
      case 57:
         action = 10;
         break;
      default:
         action = super.getGameAction(keyCode);
      }

      return action;
   }

   public final int getKeyCode(int gameAction) {
      int keyCode;
      switch(gameAction) {
      case 0:
         keyCode = 49;
         break;
      case 1:
         keyCode = 50;
         break;
      case 2:
         keyCode = 52;
         break;
      case 3:
      case 4:
      case 7:
      default:
         keyCode = super.getKeyCode(gameAction);
         break;
      case 5:
         keyCode = 54;
         break;
      case 6:
         keyCode = 56;
         break;
      case 8:
         keyCode = 53;
         break;
      case 9:
         keyCode = 55;
         break;
      case 10:
         keyCode = 57;
         break;
      case 11:
         keyCode = 42;
         break;
      case 12:
         keyCode = 35;
      }

      return keyCode;
   }
}

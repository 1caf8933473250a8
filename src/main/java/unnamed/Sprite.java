/*
 * Base for drawable objects: init sets the frame size and makes the object visible, and each
 * subclass supplies draw; SpriteGroup uses depth to order drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public int posX;
   public int posY;
   public boolean visible;
   public int frameWidth;
   public int frameHeight;
   public int depth;

   public void init(int frameWidth, int frameHeight) {
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.visible = true;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public abstract void draw(Graphics g);
}

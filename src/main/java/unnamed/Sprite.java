package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public int posX;
   public int posY;
   public boolean ready;
   public int sheetX;
   public int sheetY;
   public int depth;

   public void init(int sheetX, int sheetY) {
      this.sheetX = sheetX;
      this.sheetY = sheetY;
      this.ready = true;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public abstract void draw(Graphics g);
}

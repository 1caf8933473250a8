/*
 * Keeps an ordered, growable list of sprites that is drawn as one layer. Children sit packed in
 * positions 0 to count-1: insert shifts later ones up and remove closes the gap. sortByDepth puts
 * lower depths first so they draw underneath. paint saves the clip, shifts drawing by the negative
 * offset, draws each child in order, then undoes the shift and restores the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {
   public int[] clip;
   public int capacity;
   public Sprite[] children;
   public int count;
   public int offsetX;
   public int offsetY;

   public SpriteGroup(int capacity) {
      // Six ints of scratch space for saving and restoring the clip, reused on each paint.
      this.clip = new int[6];
      this.capacity = capacity;
      this.children = new Sprite[this.capacity];
   }

   public final boolean contains(Sprite sprite) {
      boolean found = false;

      for(int i = 0; !found && i < this.count; ++i) {
         found = this.children[i] == sprite;
      }

      return found;
   }

   public final int indexOf(Sprite sprite) {
      int index = -1;

      for(int i = 0; i < this.count; ++i) {
         if (this.children[i] == sprite) {
            index = i;
            break;
         }
      }

      return index;
   }

   public final void add(Sprite sprite) {
      this.insert(sprite, this.count);
   }

   public final void insert(Sprite sprite, int index) {
      // Grows by a single slot, so each add to a full group copies the whole array; a full group
      // of 2 becomes 3.
      if (this.count == this.capacity) {
         // Grow the array by one slot
         Sprite[] old = this.children;
         ++this.capacity;
         this.children = new Sprite[this.capacity];
         System.arraycopy(old, 0, this.children, 0, old.length);
      }

      // Moves entries up from the end so none is overwritten; index must be between 0 and count.
      for(int i = this.count; i > index; --i) {
         this.children[i] = this.children[i - 1];
      }

      this.children[index] = sprite;
      ++this.count;
   }

   /**
    * Replaces an entry without changing count, so an index at or beyond count is not drawn or
    * searched.
    */
   public final void set(Sprite sprite, int index) {
      this.children[index] = sprite;
   }

   public final void remove(Sprite sprite) {
      boolean found = false;

      int i;
      // After the first match, each later entry moves down one place; only that first match is
      // removed.
      for(i = 0; i < this.count; ++i) {
         if (found) {
            this.children[i - 1] = this.children[i];
            if (i == this.count - 1) {
            }
         } else {
            found = this.children[i] == sprite;
         }
      }

      if (found) {
         --this.count;
         // After the loop, i equals the old count, so this clears the leftover duplicate at the
         // end.
         this.children[i - 1] = null;
      }
   }

   public final void sortByDepth() {
      for(int i = 0; i < this.count; ++i) {
         for(int j = i + 1; j < this.count; ++j) {
            // Equal depths can change order: depths 2, 2, 1 become 1, 2, 2 with the two 2s
            // swapped.
            if (this.children[j].depth < this.children[i].depth) {
               Sprite tmp = this.children[i];
               this.children[i] = this.children[j];
               this.children[j] = tmp;
            }
         }
      }

   }

   public final void clear() {
      // Clears up to capacity, not only count, so no stale references remain.
      for(int i = 0; i < this.capacity; ++i) {
         this.children[i] = null;
      }

      this.count = 0;
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final void paint(Graphics g) {
      BitmapText.saveClip(g, this.clip);
      g.translate(-this.offsetX, -this.offsetY);
      BitmapText.setClipRect(g, BitmapText.getClipX(g), BitmapText.getClipY(g), BitmapText.getClipWidth(g), BitmapText.getClipHeight(g));

      for(int i = 0; i < this.count; ++i) {
         this.children[i].draw(g);
      }

      // The shift is undone before the clip is restored, in the reverse order of setup.
      g.translate(this.offsetX, this.offsetY);
      BitmapText.restoreClip(g, this.clip);
   }
}

/*
 * Contract for drawable handlers: drawing, key-bit remapping, show and hide notices, direction and
 * key events.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    boolean draw(Graphics graphics);

    int remapKey(int keyBit);

    void onShow();

    void onDirection(int dx, int dy);

    void onKey(int keyBit, boolean pressed);

    void onHide();
}

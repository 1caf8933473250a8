/*
 * Returns a new RegionDrawer wrapping the given Graphics on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsFactory {
    public static final RegionDrawer create(Graphics graphics){
        return new RegionDrawer(graphics);
    }
}

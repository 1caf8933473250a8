package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    boolean draw(Graphics graphics);

    int getFrame(int index);

    void reset();

    void setLocation(int x, int y);

    void setVisible(int index, boolean visible);

    void update();
}

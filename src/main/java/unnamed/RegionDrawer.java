/*
 * Wraps a Graphics so whole images can be drawn with a rotation or mirror transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RegionDrawer
{
	public Graphics graphics;

	public RegionDrawer(Graphics g)
	{
		graphics = g;
	}

	public final void drawRotated(Image img, int dstX, int dstY, int anchor, int rotation)
	{
		int transform;

		// Degrees count anticlockwise, so 90 maps to Sprite's clockwise 270. Two flag values
		// select mirroring, and unknown values draw untransformed.
		switch (rotation)
		{
			case 90:
				transform = Sprite.TRANS_ROT270;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			case 270:
				transform = Sprite.TRANS_ROT90;
				break;
			case 8192:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 16384:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			default:
				transform = Sprite.TRANS_NONE;
				break;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, dstX, dstY, anchor);
	}
}

/*
 * A sprite that takes its frame images and box size from packed resource tables, can step through
 * a timed frame sequence, and draws the current frame with a per-frame offset and optional
 * rotation or flip. setImage reads the box size from the sprite's table entry in one of two
 * formats, then initFrames stores the images and frame count. On each draw call the frame is taken
 * from the sequence, if one is set, and the sequence is advanced by the global frame delta. The
 * offset and flag bytes for the frame are then read from the frame table. The fields elapsed and
 * sequenceIndex hold the sequence state shared by advance, reset and draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
    private int spriteId;
    private int[] frameSequence;
    /**
     * Bit 0x2 makes the sequence loop; init and setImage set this to 1, which does not loop.
     */
    private int flags;
    /**
     * Time accumulated since the sequence started, compared against the cumulative end times in
     * the sequence.
     */
    private int elapsed;
    /**
     * Even index into frameSequence, pointing at the end time of the current pair.
     */
    private int sequenceIndex;
    public Image[] images;
    public int frameCount;
    public int currentFrame;

    public AnimatedSprite(int spriteId) {
        setImage(spriteId);
    }

    public final void init(int width, int height) {
        super.init(width, height);
        this.currentFrame = 0;
        this.flags = 1;
    }

    public final void setImage(int spriteId) {
        Image[] spriteImages = BitmapText.getImageRow(spriteId);
        int offset = BitmapText.getOffsetRef(ResourceIds.spriteTable, spriteId);
        // Stays at MIN_VALUE if the size format is neither 0 nor 1.
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;
        // Frame size is stored as bytes or shorts depending on the data format
        switch (BitmapText.getSizeFormat()) {
            case 0:
                width = BitmapText.getUnsignedByte(offset + 6);
                height = BitmapText.getUnsignedByte(offset + 7);
                break;
            case 1:
                width = BitmapText.getUnsignedShort(offset + 6);
                height = BitmapText.getUnsignedShort(offset + 8);
        }
        super.init(width, height);
        if (spriteImages != null) {
            this.spriteId = spriteId;
            initFrames(spriteImages, true);
        } else {
            this.spriteId = -1;
        }
        this.currentFrame = 0;
        this.flags = 1;
    }

    public final int getCenterX() {
        return this.posX + this.frameWidth / 2;
    }

    public final int getCenterY() {
        return this.posY + this.frameHeight / 2;
    }

    /**
     * The sequence must have even length; reset starts it at the first pair with zero elapsed
     * time.
     */
    public final void setSequence(int[] sequence, int sequenceFlags) {
        this.flags = sequenceFlags;
        this.frameSequence = sequence;
        reset();
    }

    public final void reset() {
        this.elapsed = 0;
        this.sequenceIndex = 0;
    }

    public final void clearSequence() {
        reset();
        this.frameSequence = null;
    }

    // The sequence holds pairs of (end time, frame); flag 0x2 makes it loop
    public final void advance(int delta) {
        // Example with {100, 0, 200, 1}: while elapsed is below 100, index 0 holds. At 100 or more
        // the index moves to 2. At 200 or more on the last pair, the sequence resets if looping;
        // otherwise it returns without adding delta, so frame 1 stays.
        int frameEnd = this.frameSequence[this.sequenceIndex];
        if (this.elapsed >= frameEnd) {
            // The remaining length of 2 means this is the last pair.
            if (this.frameSequence.length - this.sequenceIndex == 2) {
                if ((this.flags & 0x2) != 0) {
                    reset();
                }
                return;
            }
            this.sequenceIndex += 2;
        }
        this.elapsed += delta;
    }

    private void initFrames(Image[] frameImages, boolean onePerImage) {
        this.images = frameImages;
        int count = frameImages.length;
        int splitSheet = 1;
        int index = 0;
        if (onePerImage) {
            splitSheet = 0;
        }
        this.frameCount = 0;
        // The loop only counts frames when spriteId is -1; with onePerImage the count is then set
        // to the array length.
        if (this.spriteId == -1) {
            while (index < count) {
                Image image;
                int width = (image = frameImages[index]).getWidth();
                int height = image.getHeight();
                if (splitSheet != 0) {
                    int columns = width / this.frameWidth;
                    int rows = height / this.frameHeight;
                    this.frameCount += columns * rows;
                } else if (onePerImage) {
                    this.frameCount += 1;
                }
                index++;
            }
        }
        if (splitSheet != 0) {
            return;
        }
        if (onePerImage) {
            this.frameCount = frameImages.length;
        }
    }

    public final void draw(Graphics graphics) {
        if (this.visible) {
            int clipX = BitmapText.getClipX(graphics);
            int clipY = BitmapText.getClipY(graphics);
            int clipWidth = BitmapText.getClipWidth(graphics);
            int clipHeight = BitmapText.getClipHeight(graphics);

            // Skips drawing when the sprite box lies fully outside the current clip.
            if (this.posX + this.frameWidth < clipX || this.posY + this.frameHeight < clipY || this.posX >= clipX + clipWidth || this.posY >= clipY + clipHeight) {
                return;
            }
            if (this.images == null) {
                return;
            }
            if (this.frameSequence != null) {
                // The frame is read from the odd slot before advancing, so it matches the time
                // before this delta.
                this.currentFrame = this.frameSequence[this.sequenceIndex + 1];
                advance(GameCanvas2.frameDelta);
            }
            int repeat = 1;
            int spriteOffset = BitmapText.getOffsetRef(ResourceIds.spriteTable, this.spriteId);
            // Byte 1 of the sprite entry holds the frame-table index of its first frame;
            // currentFrame is relative to it.
            short firstFrame = BitmapText.getShort(spriteOffset + 1);
            int frameOffset = BitmapText.getOffsetRef(ResourceIds.frameTable,
                    firstFrame + this.currentFrame);

            int transformed = 0;
            int transform = 0;
            int frameIndex;
            if (this.spriteId != -1) {
                // Frame entry bytes 0 and 1 are signed x and y offsets, and byte 2 holds the
                // flags.
                byte frameFlags = BitmapText.getByte(frameOffset + 2);
                transformed = frameFlags != 0 ? 1 : 0;
                if ((frameFlags & ResourceIds.rotationMask) != 0) {
                    // The masked value times 90, so a masked value of 1 gives a 90 degree turn.
                    transform = 90 * (frameFlags & ResourceIds.rotationMask);
                }
                if ((frameFlags & ResourceIds.flipVertical) != 0) {
                    // The flip bits ride in the same int as the degrees, which drawRotated
                    // receives whole.
                    transform |= 16384;
                }
                if ((frameFlags & ResourceIds.flipHorizontal) != 0) {
                    transform |= 8192;
                }
                frameIndex = this.currentFrame;
            } else {
                frameIndex = this.currentFrame;
            }

            int width = this.images[this.currentFrame].getWidth();
            int height = this.images[this.currentFrame].getHeight();

            byte offsetX = BitmapText.getByte(frameOffset);
            byte offsetY = BitmapText.getByte(frameOffset + 1);

            // Reapplies the clip read above as an absolute rectangle; translating by the clip
            // origin makes (0,0) land on clipX, clipY.
            graphics.translate(clipX, clipY);
            BitmapText.setClipRect(graphics, 0, 0, clipWidth, clipHeight);
            graphics.translate(-clipX, -clipY);

            // The transformed path runs only when the flags byte is nonzero and yields a rotation
            // or flip.
            if (transformed != 0 && transform != 0) {

                for (; repeat > 0; repeat--) {

                    int drawX = offsetX;
                    int drawY = offsetY;
                    // Mirror the frame offset inside the sprite box when flipped
                    if ((transform & 8192) != 0) {
                        // Example: frameWidth 32, offsetX 4 and image width 20 give drawX 8, so
                        // the left gap becomes the right gap.
                        drawX = this.frameWidth - offsetX - width;
                    }
                    if ((transform & 16384) != 0) {
                        drawY = this.frameHeight - offsetY - height;
                    }
                    RegionDrawer drawer = GraphicsFactory.create(graphics);
                    drawer.drawRotated(this.images[frameIndex], this.posX + drawX,
                            this.posY + drawY, Graphics.TOP | Graphics.LEFT, transform);
                }
                return;
            }

            // Unflagged frames draw top-left anchored at the sprite position plus the signed
            // offset.
            graphics.drawImage(this.images[frameIndex],
                    this.posX + offsetX,
                    this.posY + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }
}

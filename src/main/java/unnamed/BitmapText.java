/*
 * Renders zero-terminated byte strings with either a system Font or a bitmap glyph sheet described
 * by a shared metrics byte array, keeps a software copy of the clip size, loads length-prefixed
 * resource blocks and decodes image rows from them, and holds a small game-state record. Slots are
 * filled by setFontSlot or setImageSlot, and selectSlot must run before any measuring or drawing,
 * because it decodes the slot's flags into the record bases that charWidth, stringWidth,
 * measureText, wrapLines and drawTextAligned read. Text and table references are ints with a block
 * id in bits 16 to 23 and a byte offset in the low 16 bits, resolved against dataBlocks. Block 0
 * also holds load-group cursors that nextGroupRow changes in place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapText {

	/**
	 * Set once by setMidlet. getAppBoolean, getLevelCheat, getVersion and loadImageBlock all read
	 * it, so setMidlet has to be called first.
	 */
	private static MIDlet midlet;

	/**
	 * Scratch buffer of clip x, y, width and height. Both saveClip and drawTextAligned overwrite
	 * it on every call.
	 */
	private static int[] savedClip = new int[4];

	/**
	 * Width and height of the last clip set through setClipRect, or the screen size after
	 * initClipSize. getClipWidth, getClipHeight and getClipState report these values instead of
	 * asking the Graphics object.
	 */
	private static int clipWidth;
	private static int clipHeight;

	private static int textColor = 0x00FFFFFF;

	public static int anchorBottom = Graphics.BOTTOM;
	public static int anchorTop = 0;
	public static int anchorHCenter = Graphics.HCENTER;
	public static int anchorRight = Graphics.RIGHT;
	public static int anchorNone = 0;

	/**
	 * Sets the size of the slot arrays in the static initializer. Slot indices must be below it,
	 * and changing it later does not resize the arrays.
	 */
	public static int maxFonts = 13;

	/**
	 * -1 means no slot has been selected.
	 */
	private static int currentSlot = -1;
	private static boolean currentIsImage;
	private static Font currentFont;

	/**
	 * letterSpacing is added after each bitmap glyph. spaceWidth is the advance for a space that
	 * has no glyph record in a bitmap font.
	 */
	private static int letterSpacing = 0;
	private static int spaceWidth = 4;

	/**
	 * Each entry holds either a Font or an Image. slotColors is used only for Font slots.
	 * slotOffsets gives where each image slot's header starts in fontMetrics.
	 */
	private static Object[] slots;
	private static int[] slotColors;
	/**
	 * One array shared by all image slots. Each header holds char height, padding, flags and sheet
	 * row count, then one glyph count per row, then 2-byte (x, width) records for letters and
	 * digits, then 3-byte (char, x, width) symbol records ending at a byte of -1.
	 */
	private static byte[] fontMetrics;
	private static int[] slotOffsets;

	private static int glyphBase;

	private static boolean hasLower;
	private static boolean hasUpper;
	private static boolean upperAsLower;
	private static boolean lowerAsUpper;
	private static boolean hasDigits;
	private static boolean hasSymbols;

	/**
	 * Record offsets with built-in biases, so charWidth can index by 2*ch directly. For example,
	 * 'A' gives 2*65 - 130 + 52 = 52 when lowercase records come first.
	 */
	private static int upperRecordBase;
	private static int digitRecordBase;
	private static int symbolRecordBase;

	/**
	 * Indexed by the block id packed into refs.
	 */
	public static byte[][] dataBlocks;

	public static final int fontFace = Font.FACE_SYSTEM;
	public static final int fontStyle = Font.STYLE_PLAIN;
	public static final int fontSize = Font.SIZE_SMALL;
	public static final int altFontStyle = Font.STYLE_BOLD;
	public static final int altFontSize = Font.SIZE_MEDIUM;

	/**
	 * Integer.MIN_VALUE marks the value as not yet read from the size-format table.
	 */
	private static int sizeFormat = Integer.MIN_VALUE;

	/**
	 * imageBlocks holds the raw bytes of each image resource. images holds the decoded rows,
	 * indexed by row number.
	 */
	private static byte[][] imageBlocks;
	private static Image[][] images;

	// Game state
	public static int currentState = Integer.MIN_VALUE;
	/**
	 * Both states stay at Integer.MIN_VALUE until the first setState. stateTimer is set to 2
	 * whenever the state actually changes.
	 */
	public static int previousState = Integer.MIN_VALUE;
	public static int stateTimer;

	public static Random random = new Random(System.currentTimeMillis());

	static {
		// Arrays are sized once from maxFonts.
		slots = new Object[maxFonts];
		slotColors = new int[maxFonts];
		slotOffsets = new int[maxFonts];

		new StringBuffer(25);
	}

	/**
	 * Later calls are ignored, so the first MIDlet registered stays in place.
	 */
	public static final void setMidlet(MIDlet m) {
		if (midlet == null) {
			midlet = m;
		}
	}

	public static final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Only the exact string "true" gives true. A present value such as "TRUE" gives false, and an
	 * absent property gives defValue.
	 */
	public static final boolean getAppBoolean(String prop, boolean defValue) {
		String str;

		if ((str = midlet.getAppProperty(prop)) != null) {
			return str.equals("true");
		}

		return defValue;
	}

	public static final int signum(int n) {
		if (n > 0) {
			return 1;
		}

		if (n < 0) {
			return -1;
		}

		return 0;
	}

	/**
	 * Moves a negative remainder into the range [0, m) for positive m. Example: -7 % 3 is -1,
	 * which becomes 2.
	 */
	public static final int positiveMod(int n, int m) {
		int rem;

		if ((rem = n % m) < 0) {
			rem += m;
		}

		return rem;
	}

	/**
	 * clip needs six entries: translate x, translate y, clip x, clip y, and then the cached clip
	 * width and height.
	 */
	public static final void saveClip(Graphics g, int[] clip) {
		clip[0] = g.getTranslateX();
		clip[1] = g.getTranslateY();

		getClipState(g, savedClip);

		for (int n = 0; n < savedClip.length; n++) {
			clip[n + 2] = savedClip[n];
		}
	}

	public static final void restoreClip(Graphics g, int[] clip) {
		// Translates by the difference from the current offset so that the saved translation is
		// reached exactly. setClipRect then clamps the rectangle to the screen again.
		g.translate(clip[0] - g.getTranslateX(), clip[1] - g.getTranslateY());
		setClipRect(g, clip[2], clip[3], clip[4], clip[5]);
		return;
	}

	public static final void initClipSize() {
		clipWidth = GameCanvas2.getScreenWidth();
		clipHeight = GameCanvas2.getScreenHeight();
		return;
	}

	public static final void getClipState(Graphics g, int[] data) {
		data[0] = g.getClipX();
		data[1] = g.getClipY();
		data[2] = clipWidth;
		data[3] = clipHeight;
		return;
	}

	public static final int getClipX(Graphics g) {
		return g.getClipX();
	}

	public static final int getClipY(Graphics g) {
		return g.getClipY();
	}

	public static final int getClipWidth(Graphics g) {
		return clipWidth;
	}

	public static final int getClipHeight(Graphics g) {
		return clipHeight;
	}

	public static final void applyClipState(Graphics g, int[] data) {
		setClipRect(g, data[0], data[1], data[2], data[3]);
		return;
	}

	/**
	 * Clamps the rectangle to the visible screen in translated coordinates. Example: translate 10,
	 * screen width 240, x = -20, w = 50 gives minX = -10, x = -10 and clipW = min(30, 230) + 10 =
	 * 40. An empty result becomes a zero-size clip at the screen origin.
	 */
	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		int minX = -g.getTranslateX();
		int minY = -g.getTranslateY();
		int maxX = minX + GameCanvas2.getScreenWidth();
		int maxY = minY + GameCanvas2.getScreenHeight();

		int clipW = 0;
		int clipH = 0;

		if ((clipW = Math.min(x + w, maxX) - (x = Math.max(x, minX))) <= 0
				|| (clipH = Math.min(y + h, maxY) - (y = Math.max(y, minY))) <= 0) {
			x = minX;
			y = minY;

			clipW = 0;
			clipH = 0;
		}

		clipWidth = clipW;
		clipHeight = clipH;

		g.setClip(x, y, clipW, clipH);
		return;
	}

	/**
	 * Intersects with the current clip, taking the old size from the cached clipWidth and
	 * clipHeight, so that size has to be up to date.
	 */
	public static final void intersectClipRect(Graphics g, int newX, int newY, int w, int h) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();

		int maxX = Math.max(newX, oldX);
		int maxY = Math.max(newY, oldY);

		setClipRect(g, maxX, maxY, Math.min(newX + w, oldX + clipWidth) - maxX, Math.min(newY + h, oldY
				+ clipHeight) - maxY);
		return;
	}

	/**
	 * Replaces fontMetrics for every image slot. All image slots must therefore share one metrics
	 * array, with offset marking this slot's header.
	 */
	public static final void setImageSlot(Image img, byte[] imgData, int offset, int slot) {
		if (slots[slot] != null) {
			slots[slot] = null;
			System.gc();
		}

		slots[slot] = img;
		fontMetrics = imgData;
		slotOffsets[slot] = offset;
		return;
	}

	/**
	 * Also updates currentFont, but leaves currentSlot and currentIsImage unchanged.
	 */
	public static final void setFontSlot(int face, int style, int size, int color, int slot) {
		slots[slot] = Font.getFont(face, style, size);

		slotColors[slot] = color;
		currentFont = (Font) slots[slot];
		return;
	}

	public static final int getCurrentSlot() {
		return currentSlot;
	}

	/**
	 * A Font slot applies its font and color and clears the bitmap fields. An Image slot reads
	 * flag byte 2 and lays out the record groups: 52 bytes per alphabet (26 two-byte records) and
	 * 20 bytes for digits. Example: with all groups present, uppercase starts at 52, digits at 104
	 * and symbols at 124, before the biases are applied.
	 */
	public static final void selectSlot(int slot) {
		currentSlot = slot;

		if (currentSlot != -1) {
			currentIsImage = slots[slot] instanceof Image;
		}

		if (!currentIsImage || currentSlot == -1) {
			if (!currentIsImage) {
				currentFont = (Font) slots[slot];
				setTextColor(slotColors[slot]);
			}

			glyphBase = 0;
			hasLower = hasUpper = hasDigits = hasSymbols = false;
			digitRecordBase = upperRecordBase = symbolRecordBase = 0;

			return;
		}

		glyphBase = slotOffsets[currentSlot];

		byte flags;

		hasLower = ((flags = fontMetrics[glyphBase + 2]) & Constants.FONT_HAS_LOWER) != 0;
		hasUpper = (flags & Constants.FONT_HAS_UPPER) != 0;
		upperAsLower = (flags & Constants.FONT_UPPER_AS_LOWER) != 0;
		lowerAsUpper = (flags & Constants.FONT_LOWER_AS_UPPER) != 0;
		hasDigits = (flags & Constants.FONT_HAS_DIGITS) != 0;
		hasSymbols = (flags & Constants.FONT_HAS_SYMBOLS) != 0;

		upperRecordBase = (hasLower ? 52 : 0);
		digitRecordBase = upperRecordBase + (hasUpper ? 52 : 0);
		symbolRecordBase = digitRecordBase + (hasDigits ? 20 : 0);

		upperRecordBase -= 130;
		digitRecordBase -= 96;

		return;
	}

	public static final int getSlotHeight(int slot) {
		boolean isImage = false;

		if (slot != -1) {
			isImage = slots[slot] instanceof Image;
		}

		// An image slot's height is byte 0 of its metrics header, which is the character height
		// without padding.
		return !isImage ? ((Font) slots[slot]).getHeight() : fontMetrics[slotOffsets[slot]];
	}

	/**
	 * A zero byte, and any character with no record that is not a space, returns 0. Example: with
	 * no lowercase records, 'C' gives index -130 + 134 = 4, and the width is the byte after it.
	 * Bytes above 127 are negative, so they fall through to the symbol lookup.
	 */
	public static final int charWidth(byte ch) {
		int width = 0;

		if (currentIsImage) {
			int base = 4 + fontMetrics[glyphBase + 3];

			if (ch != 0) {
				int index = -1;
				boolean isCase = false;

				if (ch >= 97 && ch < 97 + 26) {
					if (lowerAsUpper) {
						index = upperRecordBase + 2 * (ch - 32);
					} else if (hasLower) {
						index = 2 * ch - 194;
					}
				} else if (ch >= 65 && ch < 65 + 26) {
					if (upperAsLower) {
						index = 2 * ch - 130;
					} else if (hasUpper) {
						index = upperRecordBase + 2 * ch;
					}
				} else if ((hasDigits && ch >= 48 && ch < 48 + 10)) {
					index = digitRecordBase + 2 * ch;
				} else {
					int i = findGlyph(ch, base + symbolRecordBase);

					if ((isCase = hasSymbols && i != -1)) {
						index = symbolRecordBase + i + 1;
					}
				}

				if (index != -1) {
					width = fontMetrics[glyphBase + base + index + 1];
				} else if (ch == 32) {
					width = spaceWidth;
				} else if (ch == 10 || ch == 13) {
					width = 0;
				}
			}
		} else {
			width = currentFont.charWidth((char) (0xFF & ch));
		}

		return width;
	}

	public static final void setTextColor(int color) {
		textColor = color;
		return;
	}

	/**
	 * Counts bytes up to the zero terminator. A string without one runs past the array and throws.
	 */
	public static final int stringLength(byte[] str, int index) {
		int length = 0;

		for (byte ch = str[index]; ch != 0; ch = str[index]) {
			length++;
			index++;
		}

		return length;
	}

	/**
	 * The Font path decodes the bytes with the platform default encoding and returns 0 if the font
	 * call throws NullPointerException. The bitmap path puts spacing only between characters.
	 * Example: widths 5 and 6 with spacing 1 give 12.
	 */
	public static final int stringWidth(byte[] str, int index) {
		if (!currentIsImage) {
			int len = stringLength(str, index);

			int w = 0;

			try {
				w = currentFont.stringWidth(new String(str, index, len));
			} catch (NullPointerException e) {

			}

			return w;
		}

		int width = 0;

		for (byte ch = str[index]; ch != 0; ch = str[index]) {
			width += charWidth(ch) + letterSpacing;
			index++;
		}

		return width - ((width > 0) ? letterSpacing : 0);
	}

	/**
	 * bounds[0] receives the widest line and bounds[1] the total height. Every CR or LF adds one
	 * line height, so CRLF counts as two lines. Trailing text with no newline adds one more line.
	 * A nonzero width overrides bounds[0].
	 */
	public static final void measureText(byte[] textData, int textOffset, int[] bounds, int width) {
		bounds[0] = 0;
		bounds[1] = 0;

		int textWidth = 0;
		int lineSpacing = (currentIsImage ? letterSpacing : 0);

		for (byte ch = textData[textOffset]; ch != 0; ch = textData[textOffset]) {
			if (ch == 10 || ch == 13) {
				if (textWidth > 0) {
					bounds[0] = Math.max(bounds[0], textWidth - lineSpacing);
					textWidth = 0;
				}

				bounds[1] += getSlotHeight(currentSlot);
			} else {
				textWidth += charWidth(ch) + lineSpacing;
			}

			textOffset++;
		}

		if (textWidth > 0) {
			bounds[0] = Math.max(bounds[0], textWidth - lineSpacing);
			bounds[1] += getSlotHeight(currentSlot);
		}

		if (width != 0) {
			bounds[0] = width;
		}

		return;
	}

	public static final void measureRef(int ref, int[] bounds) {
		// Example: ref 0x020010 measures from offset 16 of block 2.
		measureText(getDataBlock((ref & 0xFF0000) >> 16), ref & 0xFFFF, bounds, 0);
		return;
	}

	public static final void measureRefAt(int ref, int[] bounds, int width) {
		measureText(getDataBlock((ref & 0xFF0000) >> 16), ref & 0xFFFF, bounds, width);
		return;
	}

	public static final int drawText(Graphics g, byte[] txt, int index, int x, int y, int anchor) {
		return drawTextAligned(g, txt, index, x, y, anchor, 0);
	}

	/**
	 * Returns 1 plus the number of newlines reached before drawing stops below the clip. Glyphs
	 * above the clip top are skipped but still advance x. The bitmap path clips each glyph to its
	 * cell and draws the whole sheet shifted, so only that glyph shows.
	 */
	public static final int drawTextAligned(Graphics g, byte[] txt, int index, int x, int y, int anchor, int width) {
		int clipTop = getClipY(g);
		int clipBottom = clipTop + getClipHeight(g);

		int startX = x;
		boolean justNewline = true;

		int alignOff = 0;
		int numLines = 1;

		// Bitmap path. The caller's clip is saved here and restored after the loop.
		if (currentIsImage) {
			getClipState(g, savedClip);

			int base = slotOffsets[currentSlot];
			Image image = (Image) slots[currentSlot];

			byte charHeight = fontMetrics[base + 0];
			byte padding = fontMetrics[base + 1];

			int sheetRows = fontMetrics[base + 3];

			int recordsStart = 4 + sheetRows;

			int lowerGlyphs = (hasLower ? 26 : 0);
			int upperGlyphs = (hasUpper ? 26 : 0);
			int firstSymbol = lowerGlyphs + upperGlyphs + (hasDigits ? 10 : 0);

			byte ch = txt[index];
			boolean canDrawUpper = hasUpper || upperAsLower;
			boolean canDrawLower = hasLower || lowerAsUpper;

			for (; ch != 0; ch = txt[index]) {
				boolean isLo = (canDrawLower && (ch >= 97 && ch < 97 + 26));
				boolean isHi = (canDrawUpper && (ch >= 65 && ch < 65 + 26));
				boolean isNum = (hasDigits && (ch >= 48 && ch < 48 + 10));

				int glyphIndex = -1;
				int recordOffset = -1;

				if (isLo) {
					if (lowerAsUpper) {
						glyphIndex = lowerGlyphs + ch - 97;
						recordOffset = 2 * glyphIndex;
					} else {
						glyphIndex = ch - 97;
						recordOffset = 2 * glyphIndex;
					}
				} else if (isHi) {
					if (upperAsLower) {
						glyphIndex = ch - 65;
						recordOffset = 2 * glyphIndex;
					} else {
						glyphIndex = lowerGlyphs + ch - 65;
						recordOffset = 2 * glyphIndex;
					}
				} else if (isNum) {
					glyphIndex = lowerGlyphs + upperGlyphs + ch - 48;
					recordOffset = 2 * glyphIndex;
				} else {
					// Symbol offsets step by 3, so dividing by 3 gives the symbol's glyph number.
					// Adding 1 skips the character byte to reach its x byte.
					int symbolOffset = findGlyph(ch, recordsStart + 2 * firstSymbol);

					if (hasSymbols && symbolOffset != -1) {
						glyphIndex = firstSymbol + symbolOffset / 3;
						recordOffset = 2 * firstSymbol + (symbolOffset + 1);
					}
				}

				// Each line's width is measured once, at its first character, with charWidth
				// alone, so letterSpacing is left out of the alignment. Example: HCENTER with
				// width 100 and a line of 40 gives an offset of 30.
				if (width != 0 && justNewline) {
					int i = index;
					byte lineChar = txt[i];
					int lineWidth = 0;

					for (; lineChar != 10 && lineChar != 13 && lineChar != 0; lineChar = txt[i]) {
						lineWidth += charWidth(lineChar);
						i++;
					}

					justNewline = false;

					switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
					case Graphics.HCENTER:
						alignOff = (width - lineWidth) / 2;
						break;
					case Graphics.LEFT:
						alignOff = 0;
						break;
					case Graphics.RIGHT:
						alignOff = width - lineWidth;
						break;
					default:
						alignOff = 0;
						break;
					}
				}

				// the glyph sheet has sheetRows rows; each row's glyph count follows the row count in the metrics
				int sheetRow = 0;

				// Example: with row counts 20 and 20, glyph 25 lands in sheetRow 1 at glyphIndex
				// 5.
				for (int row = 0; row < sheetRows; row++) {
					byte rowGlyphs = fontMetrics[base + 4 + row];

					if (glyphIndex < rowGlyphs) {
						break;
					}

					sheetRow++;
					glyphIndex -= rowGlyphs;
				}

				if (y > clipBottom) {
					break;
				}

				if (recordOffset != -1) {
					byte glyphWidth = fontMetrics[base + recordsStart + recordOffset + 1];

					if (y - padding + charHeight >= clipTop) {
						int srcX = 0xFF & fontMetrics[base + recordsStart + recordOffset];
						// Each sheet row is charHeight plus top and bottom padding tall.
						int rowY = sheetRow * (charHeight + 2 * padding);

						// Resetting to the saved clip first keeps repeated intersections from
						// shrinking the clip with every glyph.
						applyClipState(g, savedClip);

						intersectClipRect(g, x + alignOff, y - padding, glyphWidth, charHeight + 2 * padding);
						// Shifting the sheet left by srcX puts this glyph's column at the pen
						// position.
						g.drawImage(image, x - srcX + alignOff, y - padding - rowY, Graphics.TOP | Graphics.LEFT);
					}

					x += glyphWidth + letterSpacing;
				} else if (ch == 32) {
					x += spaceWidth + letterSpacing;
				} else if (ch == 10 || ch == 13) {
					// The line advance is the character height only, without padding.
					y += charHeight;
					x = startX;

					numLines++;

					justNewline = true;
					alignOff = 0;
				}

				index++;
			}

			applyClipState(g, savedClip);
		} else {
			// Font path. Characters are drawn one at a time with no letterSpacing, and the loop
			// condition stops at the clip bottom.
			int charHeight = getSlotHeight(currentSlot);
			int numChars = stringLength(txt, index);

			g.setFont(currentFont);

			g.setColor(textColor);

			for (int n = 0; n < numChars && y <= clipBottom; n++) {
				byte ch = txt[index + n];

				if (width != 0 && justNewline) {
					int i = index + n;
					byte lineChar = txt[i];
					int lineWidth = 0;

					for (; lineChar != 10 && lineChar != 13 && lineChar != 0; lineChar = txt[i]) {
						lineWidth += charWidth(lineChar);
						i++;
					}

					justNewline = false;

					switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
					case Graphics.HCENTER:
						alignOff = (width - lineWidth) / 2;
						break;
					case Graphics.LEFT:
						alignOff = 0;
						break;
					case Graphics.RIGHT:
						alignOff = width - lineWidth;
						break;
					default:
						alignOff = 0;
						break;
					}
				}

				if (ch == 10 || ch == 13) {
					y += charHeight;
					x = startX;

					numLines++;

					justNewline = true;
				} else {
					if (y + charHeight >= clipTop) {
						g.drawChar((char) (0xFF & ch), x + alignOff, y, Graphics.TOP | Graphics.LEFT);
					}

					x += charWidth(ch);
				}
			}
		}

		return numLines;
	}

	public static final int drawTextRef(Graphics g, int ref, int x, int y, int anchor, int width) {
		byte[] data = dataBlocks[((ref & 0xFF0000) >> 16)];
		int ofs = ref & 0xFFFF;

		// Offset 0 is treated as no text, and nothing is drawn.
		return ofs == 0 ? 0 : (drawTextAligned(g, data, ofs, x, y, anchor, width));
	}

	/**
	 * The text is encoded with the platform default encoding and copied into a zero-terminated
	 * buffer.
	 */
	public static final int drawDefaultText(Graphics g, String text, int x, int y, int anchor, int width, boolean drawnChar) {
		byte[] bl = text.getBytes();
		byte[] temp = new byte[bl.length + 1];

		System.arraycopy(bl, 0, temp, 0, bl.length);
		temp[temp.length - 1] = 0;

		return drawTextAligned(g, temp, 0, x, y, anchor, width);
	}

	/**
	 * Rewrites txt in place. Existing CRs become spaces, and each chosen break point becomes CR,
	 * while LFs stay and always force a break. The return value is the line count. Example: width
	 * 10, 3-pixel glyphs and "ab cd" give "ab\rcd" and 2. A word wider than the line with no
	 * earlier break point stops the scan, and the rest of the text is left as it was.
	 */
	public static final int wrapLines(byte[] txt, int index, int width) {
		int height = 1;

		int lineWidth = 0;
		int wrapIndex = -1;

		byte ch = -1;

		while ((ch = txt[index]) != 0) {
			if (ch == 32) {
				wrapIndex = index;
			} else if (ch == 13) {
				wrapIndex = index;
				ch = txt[index] = 32;
			} else if (ch == 10) {
				wrapIndex = index;
			}

			int cw = charWidth(ch);

			if ((lineWidth + cw <= width && ch != 10)) {
				lineWidth += currentIsImage ? cw + letterSpacing : cw;

				index++;
			} else if (wrapIndex == -1) {
				break;
			} else {
				index = wrapIndex;

				if (ch != 10) {
					txt[index] = 13;
				}

				index++;

				height++;

				lineWidth = 0;
				wrapIndex = -1;
			}
		}

		return height;
	}

	/**
	 * Scans 3-byte records from base until a byte of -1. Returns the match position relative to
	 * base, which is a multiple of 3, or -1 if the character is not found. The records must end
	 * with that terminator.
	 */
	private static int findGlyph(int ch, int base) {
		int diff = slotOffsets[currentSlot];

		byte b;

		for (int i = base; (b = fontMetrics[diff + i]) != -1; i += 3) {
			if (ch == b) {
				return i - base;
			}
		}

		return -1;
	}

	public static final int countWrappedLines(int ref, int width) {
		// Rewrites the referenced block in place through wrapLines.
		return wrapLines(getDataBlock((ref & 0xFF0000) >> 16), ref & 0xFFFF, width);

	}

	public static final void readPacked8(InputStream is, byte[] buffer, int size, int datum) {
		readPacked(is, 1, buffer, size, datum);
		return;
	}

	// Reads size values of datum bits each, packed most significant bit first.
	private static void readPacked(InputStream is, int dest, Object buffer, int size, int datum) {
		int bytes = (datum + 7) / 8 + 1;

		int bits = 8 * bytes;
		int divisor;

		byte[] b = null;
		short[] s = null;
		int[] i = null;

		switch (dest) {
		case 1:
			b = (byte[]) buffer;
			break;
		case 2:
			s = (short[]) buffer;
			break;
		case 3:
			i = (int[]) buffer;
			break;
		default:
			// dest codes are 1 for byte, 2 for short and 3 for int. Any other code leaves the
			// buffer untouched.
			return;
		}

		try {
			int n = (divisor = datum);
			divisor = (1 << divisor) - 1;

			int[] data = new int[bytes];
			int j = 0;
			int avail = 0;
			int k = 0;

			for (int index = 0; index < size; index++) {
				j = (j + avail / 8) % bytes;
				k -= 8 * (avail / 8);
				avail %= 8;

				while (k < avail + datum) {
					data[((j + k / 8) % bytes)] = is.read();
					k += 8;
				}

				int value = 0;

				for (int pos = 0; pos < bytes; pos++) {
					value = (value << 8) + data[((j + pos) % bytes)];
				}

				value = value >> bits - avail - n;

				value &= divisor;

				avail = (avail + datum) % bits;

				try {
					switch (dest) {
					case 1:
						b[index] = (byte) (0xFF & value);
						break;
					case 2:
						s[index] = (short) value;
						break;
					case 3:
						i[index] = value;
						break;
					default:
						break;
					}
				} catch (ArrayIndexOutOfBoundsException e) {

				}
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Grows the array to id + 1 while keeping existing entries. A block already loaded is not read
	 * again.
	 */
	public static final void loadDataBlock(int id, String path) {
		if (dataBlocks == null || dataBlocks.length <= id) {
			byte[][] prev = dataBlocks;
			dataBlocks = new byte[id + 1][];

			if (prev != null) {
				System.arraycopy(prev, 0, dataBlocks, 0, prev.length);
			}
		}

		if (dataBlocks[id] == null) {
			dataBlocks[id] = readResource(path, -1);
		}

		return;
	}

	/**
	 * The resource is a 4-byte big-endian length followed by the data. size -1 means the length is
	 * taken from that header. Bytes are read until the end of the stream.
	 */
	private static byte[] readResource(String path, int size) {
		byte[] buffer = null;
		DataInputStream dis = null;

		InputStream is = ResourceLoader.openResource(path.getClass(), path);
		dis = new DataInputStream(is);

		try {
			buffer = new byte[size = (size == -1) ? dis.readInt() : size];

			int ch = 0;
			int index = 0;

			for (; ch != -1; index++) {
				if ((ch = is.read()) != -1) {
					buffer[index] = (byte) ch;
				}
			}
		} catch (IOException e) {

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

			}
		}

		return buffer;
	}

	/**
	 * Copies at most count characters, each cut to its low 8 bits, followed by a terminator. The
	 * buffer needs count + 1 free bytes.
	 */
	public static final void copyStringPart(String str, int index, int count, byte[] buffer, int bufOffset) {
		count = Math.min(count, str.length() - index);

		int i;

		for (i = 0; i < count; i++) {
			buffer[bufOffset + i] = (byte) str.charAt(index + i);
		}

		buffer[bufOffset + i] = 0;

		return;
	}

	public static final void copyString(String str, byte[] dest, int bufOffset) {
		int length = str.length();
		int index = -1;

		for (index = 0; index < length; index++) {
			dest[bufOffset + index] = (byte) str.charAt(index);
		}

		dest[bufOffset + index] = 0;

		return;
	}

	public static final byte[] getDataBlock(int id) {
		return dataBlocks[id];
	}

	public static final byte getByte(int ref) {
		return dataBlocks[(ref & 0xFF0000) >> 16][ref & 0xFFFF];
	}

	public static final int getUnsignedByte(int ref) {
		return 0xFF & dataBlocks[(ref & 0xFF0000) >> 16][ref & 0xFFFF];
	}

	public static final int getUnsignedShort(int ref) {
		byte[] b = dataBlocks[(ref & 0xFF0000) >> 16];

		int index = ref & 0xFFFF;
		return (0xFF & b[index]) << 8 | 0xFF & b[index + 1];
	}

	/**
	 * Reads the index-th big-endian 16-bit entry of a table that starts at source.
	 */
	public static final short readShort(byte[] dataSource, int source, int index) {
		index = source + 2 * index;
		return (short) ((0xFF & dataSource[index]) << 8 | (0xFF & dataSource[++index]));
	}

	public static final short getShort(int ref) {
		byte[] b = dataBlocks[(ref & 0xFF0000) >> 16];
		int index = ref & 0xFFFF;

		return (short) ((0xFF & b[index]) << 8 | (0xFF & b[index + 1]));
	}

	/**
	 * Reads a 16-bit entry of the table at ref and returns it as a ref into the same block.
	 * Example: ref 0x030100 with index 2 reads bytes 0x104 and 0x105 of block 3, so an entry of
	 * 0x0020 gives 0x030020.
	 */
	public static final int getOffsetRef(int ref, int index) {
		byte[] b = dataBlocks[(ref & 0xFF0000) >> 16];
		int refIndex = ref & 0xFFFF;

		int ofs = refIndex + 2 * index;
		int id = ref & 0xFF0000;

		return id
				+ (((0xFF & b[ofs]) << 8 | (0xFF & b[ofs + 1]) << 0));
	}

	public static final int readInt(byte[] dataSource, int source) {
		return (0xFF & dataSource[source]) << 24 | (0xFF & dataSource[++source]) << 16
				| (0xFF & dataSource[++source]) << 8 | (0xFF & dataSource[++source]);
	}

	public static final int getSizeFormat() {
		if (sizeFormat == Integer.MIN_VALUE) {
			sizeFormat = getUnsignedByte(getOffsetRef(Constants.SIZE_FORMAT_TABLE, 0));
		}

		return sizeFormat;
	}

	/**
	 * Walks the same cursor as loadNextGroupRow until it returns -1, clearing the image row named
	 * by the first byte of each entry. The first pass returns 0 and is skipped.
	 */
	public static final void releaseLoadGroup(int table, int group) {
		int dataOffset = 0;

		for (; dataOffset != -1; dataOffset = nextGroupRow(table, group)) {
			if (dataOffset > 0) {
				images[dataBlocks[0][dataOffset]] = null;

				System.gc();
			}
		}

		return;
	}

	public static final void initDataBlocks(int size) {
		if (dataBlocks == null) {
			dataBlocks = new byte[size][];
		}

		return;
	}

	/**
	 * Reads "/res" + index + ".ama", which is a 4-byte length followed by the data. The rows table
	 * is created with 100 entries, so row numbers must stay below 100.
	 */
	public static final void loadImageBlock(int index) {
		if (imageBlocks == null) {
			imageBlocks = new byte[index + 1][];
		} else if (imageBlocks.length <= index) {
			byte[][] tempImages = new byte[index + 1][];

			for (int n = 0; n < imageBlocks.length; n++) {
				tempImages[n] = imageBlocks[n];
			}

			imageBlocks = tempImages;

			System.gc();
		}

		if (imageBlocks[index] != null) {
			return;
		}

		InputStream is = null;
		DataInputStream dis = null;

		is = ResourceLoader.openResource(getMidlet().getClass(), new StringBuffer()
				.append("/res").append(index).append(".ama").toString());
		dis = new DataInputStream(is);

		try {
			if (is != null) {
				imageBlocks[index] = new byte[dis.readInt()];

				int ch = 0;
				int n = 0;

				while (ch != -1) {
					if ((ch = is.read()) != -1) {
						imageBlocks[index][n] = (byte) ch;
					}

					n++;
				}

				is.close();

				System.gc();

				if (images == null) {
					images = new Image[100][];
				}
			}
		} catch (IOException e) {

		}

		return;
	}

	public static final void releaseImageBlock(int index) {
		imageBlocks[index] = null;

		System.gc();

		return;
	}

	public static final void loadImageRow(int index) {
		// Row record layout: byte 0 is the image block id, bytes 3 and 4 give the first
		// offset-table entry, and byte 5 is the frame count. That image block must already be
		// loaded.
		int ref = getOffsetRef(Constants.IMAGE_ROW_TABLE, index);
		int id = getUnsignedByte(ref + 0);

		int offset = getUnsignedShort(ref + 3);
		int count = getUnsignedByte(ref + 5);

		if (images[index] == null) {
			images[index] = new Image[count];

			for (int n = 0; n < count; n++) {
				storeImage(id, index, offset, n);
			}
		}

		return;
	}

	private static void storeImage(int id, int index, int offset, int start) {
		images[index][start] = decodeImage(id, index, offset, start);
		return;
	}

	private static Image decodeImage(int id, int index, int offset, int i) {
		Image image;
		int base;

		// a negative entry refers to an already decoded image of the same row
		if ((base = readInt(imageBlocks[id], 4 + 4 * (offset + i))) < 0) {
			base = 0x7FFFFFFF & base;

			image = images[index][base - offset];
		} else {
			// The image size reaches up to the next non-alias offset, so the table needs a
			// non-negative entry after the last frame.
			int size = findNextOffset(id, offset, i + 1) - base;
			image = ResourceLoader.loadImageBytes(imageBlocks[id], base, size);
		}

		return image;
	}

	private static int findNextOffset(int id, int offset, int frame) {
		int entry = offset + frame;
		int next;

		for (next = readInt(imageBlocks[id], 4 + 4 * entry); next < 0; next = readInt(imageBlocks[id], 4 + 4 * entry)) {
			entry++;
		}

		return next;
	}

	public static final Image getFirstImage(int id) {
		return images[id][0];
	}

	public static final Image[] getImageRow(int index) {
		return images[index];
	}

	public static final void releaseImageRow(int index) {
		images[index] = null;

		System.gc();

		return;
	}

	public static final boolean hasDataBlock(int index) {
		// Requires dataBlocks to exist already.
		return !(index >= dataBlocks.length || dataBlocks[index] == null);
	}

	/**
	 * Returns true once the group is exhausted. The first call only primes the cursor, and each
	 * later call loads one row. Callers can repeat it until it returns true.
	 */
	public static final boolean loadNextGroupRow(int table, int group) {
		int dataOffset;

		if ((dataOffset = nextGroupRow(table, group)) > 0) {
			loadImageRow(dataBlocks[0][dataOffset]);
		}

		return dataOffset == -1;
	}

	public static final void resetLoadGroup(int table, int group) {
		byte[] b = dataBlocks[0];

		// Setting the cursor byte back to zero makes the next nextGroupRow restart the group.
		b[readShort(b, table, group)] = 0;
		return;
	}

	/**
	 * Table entry group points to a cursor byte in block 0. A zero cursor is set to group + 1 and
	 * returns 0. After that, each call returns the offset of table entry cursor and advances the
	 * cursor, until an entry whose first byte is negative makes it return -1, and it keeps
	 * returning -1 on every later call.
	 */
	public static final int nextGroupRow(int table, int group) {
		byte[] b = dataBlocks[0];
		int ofs = readShort(b, table, group);

		byte next = b[ofs];

		if (next == 0) {
			b[ofs] = (byte) (group + 1);
			return 0;
		}

		int entry = readShort(b, table, next);

		if (b[entry] >= 0) {
			b[ofs]++;
			return entry;
		}

		return -1;
	}

	public static final boolean isStateStarting() {
		return stateTimer > 0;
	}

	public static final int getState() {
		return currentState;
	}

	public static final void setState(int state) {
		// previousState is updated even when the state is the same, so setting one state twice
		// makes stateChanged false. The timer restarts only on a real change.
		if (state != currentState) {
			stateTimer = 2;
		}

		previousState = currentState;
		currentState = state;

		return;
	}

	/**
	 * Restarts the timer and clears stateChanged without changing the state.
	 */
	public static final void restartState() {
		previousState = currentState;
		stateTimer = 2;
		return;
	}

	public static final boolean stateChanged() {
		return currentState != previousState;
	}

	/**
	 * Returns 1 for "Win", 2 for "Lose", and 0 otherwise. An absent property throws inside the try
	 * block and also gives 0.
	 */
	public static final int getLevelCheat() {
		try {
			String lvl = midlet.getAppProperty("levelCheat");

			if (lvl.compareTo("Win") == 0) {
				return 1;
			}

			return lvl.compareTo("Lose") == 0 ? 2 : 0;
		} catch (Exception ex) {

		}

		return 0;
	}

	public static final String getVersion() {
		// Returns null when the descriptor has no version property.
		return midlet.getAppProperty("MIDlet-Version");
	}
}

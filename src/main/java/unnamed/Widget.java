/*
 * Builds a tree of screen widgets (containers, images, bitmap text and animated sprites), then
 * lays them out and draws them on a MIDP Graphics. Widgets are taken from a fixed pool or newly
 * built, and each links to its parent through firstChild/nextSibling chains. Each widget also
 * takes int and object slots from static stores that newRoot empties, so a tree must be built
 * after newRoot. Layout runs from the root in three passes: pass 1 measures natural size and
 * stretch bottom-up, pass 2 hands minimum sizes down to stretchable children, and pass 3 places
 * every child. render runs any pending layout on the root first, and the kind value picks each
 * widget's layout and render routine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {

	/**
	 * Layout kind: 0 absolute root or box, 1 stack, 2 filler, 3 column, 4 row, 5 image, 6 text, 7
	 * sprite. create adds 8, so any value from 8 up takes the wrapper path.
	 */
	private int kind;
	private Widget parent;
	/**
	 * setup sets this to the widget itself. A new child links under its parent's childHost rather
	 * than under the parent directly.
	 */
	public Widget childHost;
	public Widget firstChild, nextSibling;
	/**
	 * Only a root (no parent) reads this flag, in validate and render; invalidate sets it on the
	 * root from anywhere in the tree.
	 */
	private boolean needsLayout;
	/**
	 * Top-left of the margin box; content is drawn at posX + marginLeft, posY + marginTop.
	 */
	public short posX, posY;
	/**
	 * Set by setPosition. A positioned widget keeps its own coordinates, and parents leave it out
	 * of size sums, stretch hand-outs and alignment.
	 */
	private boolean positioned;
	/**
	 * Content size without margins; it is zeroed in pass 1 and then filled by the kind's layout.
	 */
	private short width, height;
	private short fillMode;
	/**
	 * Nonzero lets the parent grow this widget in pass 2. Columns and rows also use the value as a
	 * weight when they share out spare space.
	 */
	private short stretchX, stretchY;
	private short minWidth, minHeight;
	public short marginLeft, marginRight;
	public short marginTop, marginBottom;
	/**
	 * Graphics anchor bits. alignX tests LEFT, then HCENTER, then RIGHT, and alignY tests TOP,
	 * VCENTER, BOTTOM; with no bit set for an axis, the position on that axis is left unchanged.
	 */
	private int align;
	public boolean visible;
	private static short intCursor, objCursor;
	private static short intCapacity = 4096, objCapacity = 128;
	// Shared slabs from which every widget reserves its int and object slots
	private static int[] intStore = new int[intCapacity];
	private static Object[] objStore = new Object[objCapacity];
	/**
	 * Start of this widget's slots, or -32768 when setup found no room; every slot access then
	 * indexes below zero and throws ArrayIndexOutOfBoundsException.
	 */
	private short intBase, objBase;
	/**
	 * Placement requested for a root (setBounds) or size requested for a box (setSize);
	 * layoutAbsolute turns these into width, height and, on a root, the position.
	 */
	private short boundX, boundY, boundW, boundH;
	private Image image;
	/**
	 * Output buffer shared by all text measurement: index 0 receives the width, index 1 the
	 * height.
	 */
	private static int[] sizeBuf = new int[2];
	private static int poolSize;
	private static Widget[] pool = new Widget[82];
	public AnimatedSprite content;
	public static Class widgetClass;
	public int color;
	public boolean filled = false;
	public static String label = "" ;
	private String labelText; // the text of a label widget (addLabel)
	private static final int root = 0x0;


	static {
		try {
			widgetClass = Widget.class;
		} catch (Exception ex) {
			widgetClass = null;
		}
	}

	// Factory methods
	public static final Widget create(int kind, Widget parent, int numInts, int numObjs) {
		// Adding 8 keeps caller kinds clear of the built-in kinds 0–7. For example, create(2, ...)
		// stores kind 10, lays out through layoutWrapper, and getType returns 2.
		return allocate(kind + 8, parent, numInts, numObjs);
	}

	/**
	 * Pops the top pooled widget and clears its geometry with init, or builds a MenuScreen when
	 * the pool is empty. It returns null only if construction throws. In both cases setup then
	 * links the widget, sets its alignment and reserves its slots.
	 */
	private static Widget allocate(int kind, Widget parent, int numInts, int numObjs) {
		Widget widget;

		if (poolSize > 0) {
			poolSize--;
			widget = pool[poolSize];
			pool[poolSize] = null;
			widget.init(kind);
		} else {
			try {
				widget = new MenuScreen(); // not widgetClass.newInstance(): past 15 calls the JDK's reflection fails in MicroEmulator's class loader
			} catch (Exception ex) {
				return null;
			}
		}
		widget.setup(kind, parent, (short) numInts, (short) numObjs);
		return widget;
	}

	/**
	 * Pushes the widget while fewer than 82 are pooled, then recurses into firstChild and
	 * nextSibling, so the whole subtree and every later sibling are released too. Links, image,
	 * content and labelText are cleared either way, but parent is cleared only when the widget was
	 * pooled.
	 */
	public static final void recycle(Widget widget) {
		boolean recycled;

		if (recycled = poolSize < 82) {
			pool[poolSize] = widget;
			poolSize++;
			widget.parent = null;
		}

		if (widget.firstChild != null) {
			recycle(widget.firstChild);
			widget.firstChild = null;
		}

		if (widget.nextSibling != null) {
			recycle(widget.nextSibling);
			widget.nextSibling = null;
		}
		widget.image = null;
		widget.content = null;
		widget.labelText = null;
	}

	/**
	 * fillMode, visible and the slot bases are not touched here; setup and the create methods set
	 * them.
	 */
	public final void init(int kind) {
		this.kind = kind;
		parent = null;
		firstChild = null;
		nextSibling = null;
		needsLayout = false;
		positioned = false;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		stretchX = 0;
		stretchY = 0;
		minWidth = 0;
		minHeight = 0;
		marginLeft = 0;
		marginRight = 0;
		marginTop = 0;
		marginBottom = 0;
		align = 0;
	}

	/**
	 * Returns null when the chain is shorter than index, and firstChild when index is 0 or below.
	 */
	public final Widget childAt(int index) {
		Widget widget;
		for (widget = firstChild; widget != null && index > 0; widget = widget.nextSibling, index--);
		return widget;
	}

	public static final void release(Widget widget) {
		if (widget != null) {
			recycle(widget);
		}
	}

	public final int getType() {
		return kind - 8;
	}

	public final int getTotalWidth() {
		// The short cast wraps any sum above 32767.
		return (short) (width + marginLeft + marginRight);
	}

	public final int getTotalHeight() {
		return (short) (height + marginTop + marginBottom);
	}

	public final void setFillMode(int mode) {
		if (mode == 0 || mode == 1) {
			fillMode = (short) mode;
		}
	}

	/**
	 * Places this widget inside the parent's content box, starting from pos. Example with HCENTER:
	 * a parent width of 100 and a total width of 40 give pos + 30 + parent.marginLeft. It needs
	 * final widths, which is why it runs in pass 3.
	 */
	private final void alignX(short pos) {
		if ((align & Graphics.LEFT) != 0) {
			posX = (short) (pos + parent.marginLeft);
			return;
		}

		if ((align & Graphics.HCENTER) != 0) {
			posX = (short) (pos + (parent.width - getTotalWidth()) / 2 + parent.marginLeft);
			return;
		}

		if ((align & Graphics.RIGHT) != 0) {
			posX = (short) (pos + (parent.width - getTotalWidth()) + parent.marginLeft);
		}
	}

	/**
	 * In a column, pos is the running y, and TOP (forced by setAlign) stacks the children without
	 * gaps.
	 */
	private final void alignY(short pos) {
		if ((align & Graphics.TOP) != 0) {
			posY = (short) (pos + parent.marginTop);
			return;
		}

		if ((align & Graphics.VCENTER) != 0) {
			posY = (short) (pos + (parent.height - getTotalHeight()) / 2 + parent.marginTop);
			return;
		}

		if ((align & Graphics.BOTTOM) != 0) {
			posY = (short) (pos + (parent.height - getTotalHeight()) + parent.marginTop);
		}
	}

	public final void setMargins(int left, int right, int top, int bottom) {
		marginLeft = (short) left;
		marginRight = (short) right;
		marginTop = (short) top;
		marginBottom = (short) bottom;
	}

	/**
	 * Reads the parent's kind, so setup calls this only after linking. Column children keep only
	 * their horizontal bits plus TOP, and row children keep only their vertical bits plus LEFT,
	 * because the container advances along its own main axis.
	 */
	public final void setAlign(int align) {
		if (parent != null) {
			switch (parent.kind) {
			case 3:
				align = align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;
				break;

			case 4:
				align = align & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM) | Graphics.LEFT;
			}
		}

		this.align = align;
	}

	/**
	 * Marks the root, because only the root's flag triggers layout.
	 */
	public final void invalidate() {
		Widget root;

		for (root = this; root.parent != null; root = root.parent);

		root.needsLayout = true;
	}

	public final void setPosition(int x, int y) {
		positioned = true;
		posX = (short) x;
		posY = (short) y;
	}

	/**
	 * Pass 1 zeroes size, stretch and minimums so the widget is measured afresh; passes 2 and 3
	 * keep those values. Containers recurse with the same pass, so one call on the root covers the
	 * whole tree.
	 */
	public final void layout(int pass) {
		if (pass == 1) {
			stretchY = 0;
			stretchX = 0;
			height = 0;
			width = 0;
			minHeight = 0;
			minWidth = 0;
		}

		switch (kind) {
		default:
			layoutWrapper(pass, 0);
			break;

		case 0:
			layoutAbsolute(pass);
			break;

		case 3:
			layoutColumn(pass);
			break;

		case 4:
			layoutRow(pass);
			break;

		case 1:
			layoutStack(pass);
			break;

		case 2:
			layoutFill(pass);
			break;

		case 5:
			layoutImage(pass);
			break;
		case 6:
			layoutText(pass);
			break;
		case 7 :
			// Positioned sprites skip all three passes, so their size stays at the zero set by
			// pass 1.
			if (positioned == true){
				break;
			}
			layoutSprite(pass);
			break;
		}
	}

	/**
	 * Runs on a root only, and at most twice. Wrapping text can call invalidate during pass 3, and
	 * the second round then picks up the new size. The flag is cleared before layout so that such
	 * a call can set it again.
	 */
	public final void validate() {

		int k = 0;
		for (; parent == null && needsLayout && k < 2; k++) {
			needsLayout = false;
			layout(1);
			layout(2);
			layout(3);
		}
	}

	/**
	 * Draws only when visible; children are drawn from here, so an invisible widget hides its
	 * whole subtree.
	 */
	public final void render(Graphics graphics) {
		int k = 0;
		for (; parent == null && needsLayout && k < 2; k++) {
			needsLayout = false;
			layout(1);
			layout(2);
			layout(3);
		}

		if (visible) {
			switch (kind) {
			default:
				renderChildren(graphics);
				break;

			case 0:
				renderWrapped(graphics);
				break;

			case 3:
				renderColumn(graphics);
				break;

			case 4:
				renderRow(graphics);
				break;

			case 1:
				renderStack(graphics);
				break;

			case 2:
				renderFill(graphics);
				break;

			case 5:
				renderImage(graphics);
				break;

			case 6:
				renderText(graphics);
				break;
			case 7 :
				renderSprite(graphics);
				break;
			}
		}
	}

	/**
	 * Appends the widget to the end of the parent's chain, so children lay out and draw in
	 * creation order. Slot example: with intCursor at 4090, a request for 6 ints reaches 4096,
	 * which is not below 4096, so no slots are given.
	 */
	private void setup(int kind, Widget parent, short numInts, short numObjs) {
		this.kind = kind;
		childHost = this;

		if (parent != null) {
			this.parent = parent.childHost;
			if (this.parent.firstChild == null) {
				this.parent.firstChild = this;
			} else {
				Widget last;
				for (last = this.parent.firstChild; last.nextSibling != null; last = last.nextSibling);
				last.nextSibling = this;
			}
		}

		setAlign(Graphics.HCENTER | Graphics.VCENTER);
		visible = true;
		intBase = -32768;
		objBase = -32768;

		// Reserve slots only while both stores still have room
		if (intCursor + numInts < intCapacity && objCursor + numObjs < objCapacity) {
			intBase = intCursor;
			objBase = objCursor;
			intCursor = (short) (intCursor + numInts);
			objCursor = (short) (objCursor + numObjs);
		}
	}

	/**
	 * index counts from this widget's base, and the reserved count is not stored. Text uses slots
	 * 1–4, columns and rows slot 0, sprites slots 0–1.
	 */
	public final int getInt(int index) {
		return intStore[intBase + index];
	}

	public final Object getObj(int index) {
		return objStore[objBase + index];
	}

	public final void setInt(int index, int value) {
		intStore[intBase + index] = value;
	}

	public final void setObj(int index, Object value) {
		objStore[objBase + index] = value;
	}

	public final void addInt(int index, int delta) {
		intStore[intBase + index] += delta;
	}

	/**
	 * Empties both stores and rewinds the cursors, so slots held by widgets of any earlier tree
	 * now overlap those of the new tree. setBounds sets needsLayout, so the first render lays the
	 * tree out.
	 */
	public static final Widget newRoot(int x, int y, int width, int height) {
		intCursor = 0;
		objCursor = 0;

		for (int i = 0; i < intCapacity; i++) {
			intStore[i] = 0;
		}

		for (int i = 0; i < objCapacity; i++) {
			objStore[i] = null;
		}
		Widget widget = allocate(root, null, 0, 0);
		widget.setBounds(x, y, width, height);
		return widget;
	}

	public static final Widget addBox(Widget parent, int width, int height) {
		Widget widget = allocate(root, parent, 0, 0);
		widget.setSize(width, height);
		return widget;
	}

	private void setBounds(int x, int y, int width, int height) {
		boundX = (short) x;
		boundY = (short) y;
		boundW = (short) width;
		boundH = (short) height;
		needsLayout = true;
	}

	private void setSize(int width, int height) {
		boundW = (short) width;
		boundH = (short) height;
	}

	/**
	 * Only firstChild is laid out and drawn. Example: boundW 120 with margins of 4 and 4 gives
	 * width 112, which a stretching child receives as its minWidth.
	 */
	private void layoutAbsolute(int pass) {
		switch (pass) {
		case 1:
			width = (short) (boundW - marginLeft - marginRight);
			height = (short) (boundH - marginTop - marginBottom);
			if (firstChild != null) {
				firstChild.layout(1);
			}
			break;
		case 2:
			if (firstChild != null) {
				if (!firstChild.positioned) {
					if (firstChild.stretchY > 0) {
						firstChild.minHeight = height;
					}
					if (firstChild.stretchX > 0) {
						firstChild.minWidth = width;
					}
				}
				firstChild.layout(2);
			}
			break;
		case 3:
			// Only a root takes its position from its bounds; a nested box has already been placed
			// by its parent.
			if (parent == null) {
				posX = boundX;
				posY = boundY;
			}

			if (firstChild != null) {
				if (firstChild.positioned == false) {
					firstChild.alignX(posX);
					firstChild.alignY(posY);
				}
				firstChild.layout(3);
			}

			break;
		}
	}

	private void renderWrapped(Graphics graphics) {
		if (firstChild != null && firstChild != null) {
			firstChild.render(graphics);
		}
	}

	public static final Widget createStack(Widget parent) {
		Widget widget = allocate(1, parent, 0, 0);
		widget.clearFillMode();
		return widget;
	}

	private void clearFillMode() {
		fillMode = 0;
	}

	/**
	 * Children overlap in one box. With fillMode 0 the box is the largest child's total size. With
	 * fillMode 1 it reports stretch on both axes and takes its size from the minimums its parent
	 * sets in pass 2.
	 */
	private void layoutStack(int pass) {
		Widget child;
		switch (pass) {
		case 1:
			stretchX = fillMode;
			stretchY = fillMode;

			child = firstChild;
			while (child != null) {
				child.layout(1);
				if (child.positioned == false && fillMode == 0) {
					width = (short) Math.max(width, child.getTotalWidth());
					height = (short) Math.max(height, child.getTotalHeight());
				}
				child = child.nextSibling;
			}
			break;

		case 2:
			if (fillMode > 0) {
				width = minWidth;
				height = minHeight;
			}
			child = firstChild;
			while (child != null) {
				if (child.positioned != true) {
					if (child.stretchX > 0) {
						child.minWidth = width;
					}
					if (child.stretchY > 0) {
						child.minHeight = height;
					}
				}
				child.layout(2);
				child = child.nextSibling;
			}
			break;

		case 3:

			child = firstChild;

			while (child != null) {
				if (child.positioned == false) {
					child.alignX(posX);
					child.alignY(posY);
				}
				child.layout(3);
				child = child.nextSibling;
			}
			break;

		}
	}

	private void renderStack(Graphics graphics) {
		Widget widget = firstChild;
		while (widget != null) {
			widget.render(graphics);
			widget = widget.nextSibling;
		}

	}

	public static final Widget addFiller(Widget parent) {
		Widget widget = allocate(2, parent, 0, 0);
		return widget;
	}

	/**
	 * Always stretches and never measures its child, so its size is exactly the minimum its parent
	 * assigns; with no minimum it stays 0 by 0.
	 */
	private void layoutFill(int pass) {
		switch (pass) {
		case 1:
			stretchX = 1;
			stretchY = 1;
			if (firstChild != null) {
				firstChild.layout(1);
			}
			break;
		case 2:
			width = minWidth;
			height = minHeight;

			if (firstChild != null) {
				if (firstChild.positioned == true);
				else {
					if (firstChild.stretchX > 0) {
						firstChild.minWidth = width;
					}
					if (firstChild.stretchY > 0) {
						firstChild.minHeight = height;
					}
				}

				firstChild.layout(2);
			}
			break;

		case 3:
			if (firstChild != null) {
				if (firstChild.positioned == true);
				else {
					firstChild.alignX(posX);
					firstChild.alignY(posY);
				}

				firstChild.layout(3);
			}
			break;

		}
	}

	private void renderFill(Graphics graphics) {
		Widget widget;
		if ((widget = firstChild) != null) {
			widget.render(graphics);
		}

	}

	public static final Widget createColumn(Widget parent) {
		Widget widget = allocate(3, parent, 1, 0);
		widget.clearColumnFill();
		return widget;
	}

	private void clearColumnFill() {
		fillMode = 0;
	}

	/**
	 * Slot 0 sums the stretch weights. Pass 2 splits the spare height by weight. Example:
	 * minHeight 100 with height 70 and weights 1 and 2 gives extra = 30 / 3 = 10, so the children
	 * get their own height plus 10 and plus 20. The division truncates, so 31 spare pixels also
	 * give 10.
	 */
	private void layoutColumn(int pass) {
		Widget child;
		switch (pass) {

		case 1:
			setInt(0, 0);
			stretchX = fillMode;

			for (child = firstChild; child != null; child = child.nextSibling) {
				child.layout(1);
				if (!child.positioned) {
					if (child.stretchY > 0) {
						// A stretching child makes the column stretch too, so the column's own
						// parent can pass spare height down.
						stretchY = 1;
						addInt(0, child.stretchY);
					}

					if (stretchX == 0) {
						width = (short) Math.max(width, child.getTotalWidth());
					}

					height = (short) (height + child.getTotalHeight());
				}
			}
			break;

		case 2:
			if (stretchX > 0) {
				width = minWidth;
			}
			int extra = 0;
			if (getInt(0) > 0) {
				extra = Math.max(0, minHeight - height) / getInt(0);
				height = (short) Math.max(height, minHeight);
			}
			for (child = firstChild; child != null; child = child.nextSibling) {
				if (!child.positioned) {
					if (child.stretchX > 0) {
						child.minWidth = width;
					}
					if (child.stretchY > 0) {
						child.minHeight = (short) (child.height + child.stretchY * extra);
					}
				}
				child.layout(2);
			}
			break;

		case 3:
			child = firstChild;
			// Running y: each child starts where the previous margin box ended; positioned
			// children do not advance it.
			short numInts = posY;

			while (child != null) {
				if (!child.positioned) {
					child.alignX(posX);
					child.alignY(numInts);
					numInts = (short) (numInts + child.getTotalHeight());
				}
				child.layout(3);
				child = child.nextSibling;
			}
			break;

		default:
			break;
		}
	}

	private void renderColumn(Graphics graphics) {
		Widget child = firstChild;

		while (child != null) {
			child.render(graphics);
			child = child.nextSibling;
		}
	}

	public static final Widget createRow(Widget parent) {
		Widget widget = allocate(4, parent, 1, 0);
		widget.clearRowFill();
		return widget;
	}

	private void clearRowFill() {
		fillMode = 0;
	}

	/**
	 * Mirror of layoutColumn with the axes swapped. Example: minWidth 90 over width 60 with
	 * weights 1 and 1 adds 15 to each child's minWidth.
	 */
	private void layoutRow(int pass) {
		Widget child;
		switch (pass) {
		case 1:
			setInt(0, 0);
			stretchY = fillMode;
			child = firstChild;
			while (child != null) {
				child.layout(1);
				if (!child.positioned) {
					if (child.stretchX > 0) {
						stretchX = 1;
						addInt(0, child.stretchX);
					}
					width = (short) (width + child.getTotalWidth());
					if (stretchY == 0) {
						height = (short) Math.max(height, child.getTotalHeight());
					}
				}
				child = child.nextSibling;
			}
			break;

		case 2:
			if (stretchY > 0) {

				height = minHeight;
			}

			int extra = 0;
			if (getInt(0) > 0) {
				extra = Math.max(0, minWidth - width) / getInt(0);
				width = (short) Math.max(width, minWidth);
			}

			child = firstChild;
			while (child != null) {
				if (!child.positioned) {
					if (child.stretchX > 0) {
						child.minWidth = (short) (child.width + child.stretchX * extra);
					}

					if (child.stretchY > 0) {
						child.minHeight = height;
					}
				}

				child.layout(2);
				child = child.nextSibling;
			}
			break;

		case 3:

			child = firstChild;
			short numInts = posX;
			while (child != null) {
				if (!child.positioned) {
					child.alignX(numInts);
					child.alignY(posY);
					numInts = (short) (numInts + child.getTotalWidth());
				}

				child.layout(3);
				child = child.nextSibling;
			}
			break;
		}
	}

	private void renderRow(Graphics graphics) {
		Widget child = firstChild;

		while (child != null) {
			child.render(graphics);
			child = child.nextSibling;
		}
	}

	public static final Widget addImage(Widget parent, int resourceId) {
		Widget widget = allocate(5, parent, 0, 0);
		widget.setImage(resourceId);
		return widget;
	}

	private void setImage(int resourceId) {
		image = BitmapText.getFirstImage(resourceId);
	}

	private void layoutImage(int pass) {
		switch (pass) {
		case 1:
			// Calls getWidth on the image, so a null image from setImage throws here.
			width = (short) image.getWidth();
			height = (short) image.getHeight();
			break;
		}
	}

	private void renderImage(Graphics graphics) {
		// MIDP treats anchor 0 as TOP | LEFT.
		graphics.drawImage(image, posX + marginLeft, posY + marginTop, 0);
	}

	public static final Widget addText(Widget parent, int textRef) {
		return addParagraph(parent, textRef, false);
	}

	public static final Widget addParagraph(Widget parent, int textRef, boolean wrap) {
		return addWrappedText(parent, textRef, wrap, 0);
	}

	/**
	 * Text slots: 1 holds the text reference, 2 the font slot, 3 the wrap flag, and 4 the wrap
	 * width, where 0 means the screen width minus posX.
	 */
	public static final Widget addWrappedText(Widget parent, int textRef, boolean wrap, int maxWidth) {
		Widget widget = allocate(6, parent, 5, 0);
		widget.setText(ResourceIds.textTable, textRef);
		widget.setInt(3, wrap ? 1 : 0);
		widget.setInt(4, maxWidth);
		widget.setFontSlot(1);
		return widget;
	}

	/**
	 * Selects the font and leaves it selected. With slot 4 at 0, the count depends on a posX that
	 * is set only in pass 3.
	 */
	public final int getLineCount() {
		int maxWidth = getInt(4);
		int lineCount = 0;
		BitmapText.selectSlot(getInt(2));
		if (maxWidth != 0) {
			lineCount = BitmapText.countWrappedLines(getInt(1), maxWidth);
		} else {
			lineCount = BitmapText.countWrappedLines(getInt(1), GameCanvas2.getScreenWidth() - posX);
		}
		return lineCount;
	}

	public final void setTextRef(int textRef) {
		setInt(1, textRef);
	}

	public final void setText(int table, int textId) {
		setTextRef(BitmapText.getOffsetRef(table, textId));
	}

	public final void setFontSlot(int fontSlot) {
		setInt(2, fontSlot);
	}

	/**
	 * The previous font slot is restored after measuring, so BitmapText's selection is unchanged
	 * for other widgets.
	 */
	private void layoutText(int pass) {
		int savedSlot;
		int fontSlot;
		int textRef;
		int maxWidth;

		switch (pass) {
		case 1:

			savedSlot = BitmapText.getCurrentSlot();
			BitmapText.selectSlot(fontSlot = getInt(2));

			textRef = getInt(1);

			if ((maxWidth = getInt(4)) != 0) {
				BitmapText.measureRefAt(textRef, sizeBuf, maxWidth);
			} else {
				BitmapText.measureRef(textRef, sizeBuf);
			}

			width = (short) sizeBuf[0];
			height = (short) sizeBuf[1];
			BitmapText.selectSlot(savedSlot);
			break;

		case 2:

			break;

		case 3:

			if (this.getInt(3) != 1) {
				break;
			}
			savedSlot = BitmapText.getCurrentSlot();
			BitmapText.selectSlot(fontSlot = getInt(2));

			textRef = getInt(1);

			if ((maxWidth = getInt(4)) != 0) {
				BitmapText.countWrappedLines(textRef, maxWidth);
				BitmapText.measureRefAt(textRef, sizeBuf, maxWidth);
			} else {
				BitmapText.countWrappedLines(textRef, GameCanvas2.getScreenWidth() - posX);
				BitmapText.measureRef(textRef, sizeBuf);
			}

			// A size change marks the root, so validate or render runs a second layout round.
			if (sizeBuf[0] != width || sizeBuf[1] != height) {
				invalidate();
			}
			BitmapText.selectSlot(savedSlot);
			break;
		}
	}

	/**
	 * Draws labelText only when the text reference is 0, then draws the reference text as well.
	 */
	private void renderText(Graphics graphics) {
		int savedSlot = BitmapText.getCurrentSlot();
		int fontSlot = getInt(2);
		int maxWidth = getInt(4);
		BitmapText.selectSlot(fontSlot);
		int textRef = getInt(1);
		int x = posX + marginLeft;
		int y = posY + marginTop;
		int alignFlags = align;
		int textFormat = maxWidth;
		int alignCopy = alignFlags;
		int yCopy = y;
		int xCopy = x;
		int fontCopy = textRef;
		Graphics graphicsCopy = graphics;
		Object unusedObject = null;
		int unusedInt = 0;
		if (labelText != null && labelText.compareTo("") != 0 && fontCopy == 0) {
			BitmapText.drawDefaultText(graphicsCopy, labelText, xCopy, yCopy, alignCopy, textFormat, true);
		}
		
		BitmapText.drawTextRef(graphicsCopy, fontCopy, xCopy, yCopy, alignCopy, textFormat);
		BitmapText.selectSlot(savedSlot);
		return;
	}

	public static final Widget createSprite(Widget parent, AnimatedSprite content) {
		Widget widget = allocate(7, parent, 2, 0);
		widget.content = content;
		return widget;
	}

	/**
	 * Slot 1 set to 1 makes every later render force this frame onto the content.
	 */
	public final void setSpriteFrame(int frame) {
		setInt(0, frame);
		setInt(1, 1);
	}

	private void layoutSprite(int pass) {
		switch (pass) {
		case 1:
			width = (short) content.frameWidth;
			height = (short) content.frameHeight;
			return;

		case 2:
			return;

		case 3:
			// Later renders draw the sprite where layout put it, offset by the margins.
			content.setPosition(posX + marginLeft, posY + marginTop);
			break;
		}
		return;
	}

	private void renderSprite(Graphics graphics) {
		if (positioned == true) {
			// A positioned sprite skipped layout, so its position is pushed here, without margins.
			content.setPosition(posX, posY);
		}
		if (getInt(1) == 1) {
			content.currentFrame = getInt(0);
		}
		content.draw(graphics);
	}

	/**
	 * Subclass hook called by layoutWrapper with 0 before measuring, 1 after sizing and 2 after
	 * placing.
	 */
	public void onLayout(int pass) {
	}

	/**
	 * Handles kinds 8 and up. It wraps only the first child, copies that child's stretch flags and
	 * total size upward, and grows to any assigned minimum in pass 2. Unlike the other containers,
	 * it aligns the child even when the child is positioned.
	 */
	private final void layoutWrapper(int pass, int unused) {
		switch (pass) {
		case 1:
			onLayout(0);

			if (firstChild != null) {
				Widget child = firstChild;
				child.layout(1);

				if (child.stretchX > 0) {
					stretchX = 1;
				}
				if (child.stretchY > 0) {
					stretchY = 1;
				}

				width = (short) firstChild.getTotalWidth();
				height = (short) firstChild.getTotalHeight();
			}

			break;
		case 2:

			if (stretchX != 0) {
				width = (short) Math.max(width, minWidth);
			}

			if (stretchY != 0) {
				height = (short) Math.max(height, minHeight);
			}

			if (firstChild != null) {
				Widget child = firstChild;
				if (child.stretchX > 0) {
					firstChild.minWidth = width;
				}
				if (child.stretchY > 0) {
					firstChild.minHeight = height;
				}
				child.layout(2);
			}
			onLayout(1);
			break;

		case 3:

			if (firstChild != null) {
				Widget child = firstChild;
				child.alignX(posX);
				child.alignY(posY);
				child.layout(3);
			}

			onLayout(2);
			break;
		}
	}

	/**
	 * Draws only the first child; overriding this changes how wrapper kinds draw.
	 */
	public void renderChildren(Graphics graphics) {
		Widget child;
		if ((child = firstChild) != null) {
			child.render(graphics);
		}
	}

	/**
	 * Builds a MenuScreen directly, without using the pool. Wrap is off and the width is 128, and
	 * slot 1 is never written, so the labelText branch runs while that slot holds 0.
	 */
	public static final Widget addLabel(Widget parent, String text) {

		Widget widget = null;
		try {
			widget = new MenuScreen();
			widget.labelText = text;
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		
		widget.setup(6, parent, (short) 5, (short) 0);
		widget.setInt(3, 0);
		int maxWidth = 128;
		widget.setInt(4, maxWidth);
		widget.setFontSlot(1);
		return widget;
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

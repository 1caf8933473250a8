/*
 * Implements the custom widget kinds for menus and dialogs: a frame with soft-key labels (kind 0),
 * lists with an arrow cursor (1), clipped scrollers (2), colour bands (3), bordered panels (4),
 * spinners that show one choice (5) and text boxes beside a portrait sprite (6). Static builders
 * assemble Widget trees of a fixed shape, and onLayout and renderChildren dispatch on the kind.
 * Each instance keeps its state in Widget's int and object slots. Setters and renderers reach
 * parts of the tree by child index, so they depend on the exact shape their builder produced.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Widget
{
	private static int pulseStep;
	
	// every widget is allocated as this class so that the custom kinds dispatch here
	static
	{
		try
		{
			Widget.widgetClass = MenuScreen.class;
		}
		catch (Exception ex)
		{
			Widget.widgetClass = null;
		}
	}
	
	public final void onLayout(int pass)
	{
		switch(this.getType()) {
			case 0: break;
			case 1: layoutList(pass); break;
			case 2: break;
			case 3: break;
			case 4: break;
			case 5: layoutSpinner(pass); break;
		}
	}
	
	public final void renderChildren(Graphics g)
	{
		switch(this.getType()) {
			case 0: renderFrame(g); break;
			case 1: renderList(g); break;
			case 2: renderScroller(g); break;
			case 3: renderBand(g); break;
			case 4: renderPanel(g); break;
			case 5: renderSpinner(g); break;
			case 6: renderPortraitBox(g); break;
		}
	}
	
	public static final Widget buildRoot()
	{
		Widget root = Widget.newRoot(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		Widget e = Widget.create(0, root, 0, 0);
		root.childHost = Widget.addFiller(e);
		
		return root;
	}
	
	public static final Widget buildItem(
		AnimatedSprite leftKeySprite,
		int leftLabel,
		AnimatedSprite rightKeySprite,
		int rightLabel,
		int fontSlot)
	{
		return buildFrame(
			leftKeySprite,
			leftLabel,
			rightKeySprite,
			rightLabel,
			fontSlot,
			null,
			false);
	}
	
	/**
	 * Builds root, then a kind-0 frame, then a filling stack. The stack holds an optional
	 * background image, the content column, an optional icon, and a second filling stack with a
	 * filler and the bottom-centred soft-key bar. The bar holds the left key column, a filler and
	 * the right key column, each a key sprite over an optional label. leftKeySprite must be
	 * non-null whenever either label is set.
	 */
	public static final Widget buildFrame(
		AnimatedSprite leftKeySprite,
		int leftLabel,
		AnimatedSprite rightKeySprite,
		int rightLabel,
		int fontSlot,
		AnimatedSprite iconSprite,
		boolean withBackground)
	{
		Widget root = Widget.newRoot(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		Widget e;
		Widget row;
		
		row = Widget.create(0, root, 0, 0);
		row = Widget.createStack(row);
		row.setFillMode(1);
		
		if (withBackground) {
			Widget.addImage(row, ResourceIds.highlightImage);
		}
		
		Widget content = Widget.createColumn(row);
		
		if (iconSprite != null)
		{
			Widget icon = Widget.createSprite(row, iconSprite);
			
			icon.setAlign(Graphics.BOTTOM | Graphics.LEFT);
			// Bottom margin of minus an eighth of the icon's frame height, for example -4 for a
			// 32-pixel frame.
			icon.setMargins(0, 0, 0, -(iconSprite.frameHeight / 8));
		}
		
		e = Widget.createStack(row);
		e.setFillMode(1);
		
		Widget contentArea = Widget.addFiller(content);
		
		Widget.addFiller(e);
		Widget softKeyBar = Widget.createRow(e);
		softKeyBar.setAlign(Graphics.BOTTOM | Graphics.HCENTER);
		
		if (leftLabel != -1 || rightLabel != -1)
		{
			// Reserves room at the bottom of the content for the soft keys: their sprite height
			// less the 4 pixels of their -4 bottom margin, so 16 for a 20-pixel sprite.
			Widget.addBox(content, GameCanvas2.getScreenWidth(), leftKeySprite.frameHeight - 4);
			
			Widget softKey = Widget.createColumn(softKeyBar);
			
			softKey.setMargins(4, 0, 0, 0);
			e = softKey;
			
			e = Widget.createSprite(e, leftKeySprite);
			e.setMargins(0, 0, 0, -4);
			
			if (leftLabel != -1)
			{
				e = Widget.addText(softKey, leftLabel);
				e.setFontSlot(fontSlot);
				
				e.setAlign(Graphics.BOTTOM | Graphics.HCENTER);
			}
			else
			{
				// Without a label only the key sprite exists, and it is hidden.
				e.visible = false;
			}
			
			Widget.addFiller(softKeyBar);

			softKey = Widget.createColumn(softKeyBar);
			softKey.setMargins(0, 4, 0, 0);
			e = softKey;
			
			e = Widget.createSprite(e, rightKeySprite);
			e.setMargins(0, 0, 0, -4);
			
			if (rightLabel != -1)
			{
				e = Widget.addText(softKey, rightLabel);
				e.setFontSlot(fontSlot);
				
				e.setAlign(Graphics.BOTTOM | Graphics.HCENTER);
			}
			else
			{
				e.visible = false;
			}
		}
		
		root.childHost = contentArea;
		
		return root;
	}
	
	public final void setSoftKeyLabels(int leftLabel, int rightLabel)
	{
		try
		{
			// Walks by child index from this frame to the bar: the stack, its second child, then
			// that child's second child. The left key is bar child 0 and the right key is child 2,
			// and each label is child 1 of its key column.
			Widget softKeyBar = this.firstChild.firstChild.childAt(1).childAt(1);
			Widget leftKey = softKeyBar.firstChild;
			Widget rightKey = softKeyBar.childAt(2);
			Widget leftText = leftKey.childAt(1);
			Widget rightText = rightKey.childAt(1);
			
			// Here the whole key column is shown or hidden, not just its sprite.
			if (leftLabel != -1)
			{
				leftKey.visible = true;
				leftText.setText(ResourceIds.textTable, leftLabel);
			}
			else
			{
				leftKey.visible = false;
			}
			
			if (rightLabel != -1)
			{
				rightKey.visible = true;
				rightText.setText(ResourceIds.textTable, rightLabel);
			}
			else
			{
				rightKey.visible = false;
			}
			
			this.invalidate();
			leftText.invalidate();
			rightText.invalidate();
		}
		catch (Exception e)
		{
		}
	}
	
	private final void renderFrame(Graphics g)
	{
		firstChild.render(g);
	}
	
	public static final Widget createList(Widget parent)
	{
		// Int slot 0 holds the selected row and slot 1 the font slot.
		Widget e = Widget.create(1, parent, 2, 0);
		Widget root = Widget.createColumn(e);
		
		e.childHost = root;
		// pulseStep is static, so creating any list restarts the pulse for every list.
		pulseStep = 0;
		
		return e;
	}
	
	public static final void addItem(Widget parent, int label)
	{
		// Each row is left arrow (child 0), label (child 1) and right arrow (child 2); selectItem
		// and layoutList rely on these positions.
		Widget e = Widget.createRow(parent);
		e.setMargins(0, 0, 0, 3);
		
		AnimatedSprite sp = new AnimatedSprite(ResourceIds.arrowImage);
		sp.currentFrame = 1;
		
		AnimatedSprite sp2 = new AnimatedSprite(ResourceIds.arrowImage);
		sp2.currentFrame = 0;
		
		Widget.createSprite(e, sp);
		Widget.addText(e, label);
		
		Widget.createSprite(e, sp2);
	}
	
	public final void setItemFontSlot(int fontSlot)
	{
		this.setInt(1, fontSlot);
	}
	
	public final void selectItem(int index)
	{
		// Selecting the current row does nothing. Otherwise the arrows move from the old row to
		// the new one and the pulse restarts; a row that childAt returns as null is skipped.
		int previous = this.getInt(0);
		
		if (previous != index)
		{
			Widget root = this.firstChild;
			Widget e = root.childAt(previous);
			
			if (e != null)
			{
				e.firstChild.visible = false;
				e.childAt(2).visible = false;
			}
			
			e = root.childAt(index);
			
			if (e != null)
			{
				e.firstChild.visible = true;
				e.childAt(2).visible = true;
			}
			
			this.setInt(0, index);
			pulseStep = 0;
		}
	}
	
	private final void layoutList(int pass)
	{
		if (pass == 0)
		{
			Widget root = this.firstChild;
			root.setFillMode(1);
			
			Widget e;
			
			for (e = root.firstChild; e != null; e = e.nextSibling)
			{
				Widget label = e.childAt(1);
				
				label.setFontSlot(this.getInt(1));
				label.setAlign(Graphics.HCENTER | Graphics.VCENTER);
				
				// All arrows are hidden first, so after layout only the selected row shows them.
				e.firstChild.visible = false;
				e.childAt(2).visible = false;
			}
			
			e = root.childAt(this.getInt(0));
			
			if (e != null)
			{
				Widget label = e.childAt(1);
				
				label.setFontSlot(this.getInt(1));
				
				e.firstChild.visible = true;
				e.childAt(2).visible = true;
			}
		}
	}
	
	private final void renderList(Graphics g)
	{
		Widget root = this.firstChild;
		Widget e = root.childAt(this.getInt(0));
		
		// offsets of the selected entry during the first eight frames after a change
		if (pulseStep < 8 && e != null)
		{
			Widget cursor = e.firstChild;
			Widget label = e.childAt(2);
			
			// Margins for steps 0 to 7 are 6, 12, 6, 0, 3, 6, 3 and 0 pixels. They go on the right
			// of the left arrow and on the left of child 2, and the last step leaves both at zero.
			switch (pulseStep++)
			{
				case 0:
				case 2:
				case 5:
					cursor.setMargins(0, 6, 0, 0);
					label.setMargins(6, 0, 0, 0);
					break;
				case 1:
					cursor.setMargins(0, 12, 0, 0);
					label.setMargins(12, 0, 0, 0);
					break;
				case 4:
				case 6:
					cursor.setMargins(0, 3, 0, 0);
					label.setMargins(3, 0, 0, 0);
					break;
				default:
					cursor.setMargins(0, 0, 0, 0);
					label.setMargins(0, 0, 0, 0);
			}
			
			cursor.invalidate();
			label.invalidate();
		}
		
		root.render(g);
	}
	
	public static final Widget createSpinner(Widget parent)
	{
		// Int slot 0 is the shown choice, slot 1 the font slot and slot 2 whether arrows are
		// drawn; the row holds the left arrow, the choices stack and the right arrow.
		Widget e = Widget.create(5, parent, 3, 0);
		
		AnimatedSprite sp = new AnimatedSprite(ResourceIds.arrowImage);
		sp.currentFrame = 0;
		
		AnimatedSprite sp2 = new AnimatedSprite(ResourceIds.arrowImage);
		sp2.currentFrame = 1;
		
		Widget row = Widget.createRow(e);
		Widget.createSprite(row, sp);
		
		Widget choices = Widget.createStack(row);
		
		Widget.createSprite(row, sp2);
		
		e.childHost = choices;
		
		return e;
	}
	
	public final void setArrowsShown(boolean shown)
	{
		this.setInt(2, shown ? 1 : 0);
	}
	
	public final void showChoice(int index)
	{
		this.setInt(0, index);
	}
	
	private final void layoutSpinner(int pass)
	{
		if (pass == 0)
		{
			Widget root = this.firstChild.childAt(1);
			
			for (Widget e = root.firstChild; e != null; e = e.nextSibling)
			{
				e.setFontSlot(this.getInt(1));
			}
		}
	}
	
	private final void renderSpinner(Graphics g)
	{
		Widget root = firstChild.childAt(1);
		// Only the selected choice is drawn, and with an index past the last choice nothing is
		// drawn, arrows included.
		Widget slot = root.childAt(this.getInt(0));
		
		if (slot != null)
		{
			if (this.getInt(2) == 1)
			{
				firstChild.firstChild.render(g);
				slot.render(g);
				firstChild.childAt(2).render(g);
			}
			else
			{
				slot.render(g);
			}
		}
	}
	
	public static final Widget createScroller(Widget parent)
	{
		Widget e = Widget.create(2, parent, 2, 0);
		Widget root = Widget.addFiller(e);
		
		e.childHost = root;
		return e;
	}
	
	public final int getScrollY()
	{
		return getInt(1);
	}
	
	public final void offsetBy(int x, int y)
	{
		int scrollX = this.getInt(0);
		int scrollY = this.getInt(1);
		
		// Moving content by (x, y) subtracts from the offset. offsetBy(0, 10) from 0 gives scrollY
		// -10, and the render translation of +10 draws the content 10 pixels lower.
		scrollX -= x;
		scrollY -= y;
		
		this.setInt(0, scrollX);
		this.setInt(1, scrollY);
	}
	
	public final void scrollTo(int x, int y)
	{
		this.setInt(0, x);
		this.setInt(1, y);
	}
	
	private final void renderScroller(Graphics g)
	{
		int ocx = BitmapText.getClipX(g);
		int ocy = BitmapText.getClipY(g);
		int ocw = BitmapText.getClipWidth(g);
		int och = BitmapText.getClipHeight(g);
		
		int x = this.getInt(0);
		int y = this.getInt(1);
		Widget root = this.firstChild;
		
		// Clips to the widget box inset by its margins, each size shrinking by twice the margin
		// sum on its axis: width 100 with margins 2 and 2 gives 92.
		BitmapText.setClipRect(g, this.posX + this.marginLeft, this.posY + this.marginTop, this.getTotalWidth() - 2 * (this.marginLeft + this.marginRight), this.getTotalHeight() - 2 * (this.marginTop + this.marginBottom));
		g.translate(-x, -y);
		root.render(g);
		g.translate(x, y);
		// The caller's clip is restored, so later siblings are not cut off.
		BitmapText.setClipRect(g, ocx, ocy, ocw, och);
	}
	
	private final void renderBand(Graphics g)
	{
		int oc = g.getColor();
		g.setColor(this.color);
		// The band spans the full screen width at this widget's y, whatever its x.
		g.fillRect(0, posY, GameCanvas2.getScreenWidth(), this.getTotalHeight());
		
		Widget root = this.firstChild;
		root.render(g);
		
		g.setColor(oc);
	}
	
	public static final Widget createBox(Widget parent, int width, int height)
	{
		Widget e = Widget.create(4, parent, 2, 0);
		Widget root = Widget.addBox(e, width, height);
		
		e.childHost = root;
		return e;
	}
	
	public final void setCornerRadius(int radius)
	{
		setInt(1, radius);
	}
	
	public final void setBorderWidth(int width)
	{
		setInt(0, width);
	}
	
	private final void renderPanel(Graphics g)
	{
		int oc = g.getColor();
		
		int borderWidth = this.getInt(0);
		int cornerRadius = this.getInt(1);
		Widget root = this.firstChild;
		
		// Border in black: without rounding only top and bottom strips are drawn; with rounding a
		// filled round rect sits behind the fill.
		if (borderWidth > 0)
		{
			g.setColor(0);

			if (cornerRadius == 0)
			{
				g.fillRect(posX, posY, root.getTotalWidth(), borderWidth);
				g.fillRect(posX, posY + root.getTotalHeight() - borderWidth, root.getTotalWidth(), borderWidth);
			}
			else
			{
				g.fillRoundRect(posX, (posY + this.marginTop) - this.marginBottom, root.getTotalWidth(), root.getTotalHeight(), cornerRadius, cornerRadius);
			}
		}
		
		g.setColor(this.color);

		if (this.filled)
		{
			if (cornerRadius != 0)
			{
				g.fillRoundRect(posX + borderWidth, ((posY + borderWidth) + this.marginTop) - this.marginBottom, root.getTotalWidth() - (2 * borderWidth), root.getTotalHeight() - (2 * borderWidth), cornerRadius, cornerRadius);
			}
			else
			{
				// Example with border 2, height 40 and no margins: the strips cover rows 0-1 and
				// 38-39, and the fill covers rows 2-37.
				g.fillRect(posX, (posY + borderWidth) + this.marginTop, root.getTotalWidth(), root.getTotalHeight() - (2 * borderWidth));
			}
		}
		else if (borderWidth >= 0)
		{
			if (cornerRadius != 0)
			{
				g.drawRoundRect(posX, posY + borderWidth, root.getTotalWidth(), root.getTotalHeight() - (2 * borderWidth), cornerRadius, cornerRadius);
			}
			else
			{
				g.drawRect(posX, posY + borderWidth, root.getTotalWidth(), root.getTotalHeight() - (2 * borderWidth));
			}
		}
		
		root.render(g);
		
		g.setColor(oc);
	}
	
	public static final Widget createPortraitBox(Widget parent, int text, int spriteId, int spriteFrame, boolean portraitOnRight, byte fontSlot)
	{
		// Int slots are 0 text id, 1 sprite frame, 2 portrait-on-right flag and 3 font slot, with
		// 4 and 5 set by resetScroll; object slot 0 holds the sprite.
		Widget box = Widget.create(6, parent, 6, 1);
		AnimatedSprite sp = new AnimatedSprite(spriteId);
		
		// The text area is the screen width less the portrait and one portrait frame tall, aligned
		// to the side away from the portrait.
		Widget bounds = Widget.addBox(box, GameCanvas2.getScreenWidth() - sp.frameWidth, sp.frameHeight);
		bounds.setAlign(Graphics.BOTTOM | (portraitOnRight ? Graphics.LEFT : Graphics.RIGHT));
		
		MenuScreen frame = (MenuScreen) createScroller(bounds);
		frame.setAlign(Graphics.HCENTER | Graphics.VCENTER);
		
		Widget item = Widget.addParagraph(frame, text, true);
		item.setAlign(Graphics.HCENTER | Graphics.VCENTER);
		item.setFontSlot(fontSlot);
		
		box.setObj(0, sp);
		
		box.setInt(0, text);
		box.setInt(1, spriteFrame);
		box.setInt(2, portraitOnRight ? 1 : 0);
		box.setInt(3, fontSlot);
		
		box.childHost = bounds;
		return box;
	}
	
	/**
	 * Sets slot 4 to 0 and slot 5 to the countWrappedLines result at the text width, minus the
	 * portrait height divided by the line height. It measures with the box's font slot and
	 * restores the caller's slot afterwards. Example: 10 lines, a 48-pixel portrait and 12-pixel
	 * lines give 6. It also moves the inner scroller to the origin.
	 */
	private void resetScroll()
	{
		int offset = 0;
		int h = 0;
		int remLines = 0;
		int flags = 0;
		int drawX = 0;
		int drawY = 0;
		
		int depth = BitmapText.getCurrentSlot();
		
		BitmapText.selectSlot(this.getInt(3));

		h = BitmapText.getSlotHeight(this.getInt(3));
		AnimatedSprite s = (AnimatedSprite)this.getObj(0);

		offset = this.getInt(0);
		int w = GameCanvas2.getScreenWidth() - s.frameWidth;
		h = BitmapText.countWrappedLines(
								BitmapText.getOffsetRef(ResourceIds.textTable, offset),
								w) - (s.frameHeight / h);
		MenuScreen p = (MenuScreen)this.firstChild.firstChild;

		p.scrollTo(0, 0);
		BitmapText.selectSlot(depth);
	
		setInt(4, 0);
		setInt(5, h);
	}
	
	public final void setPortraitOnRight(boolean onRight)
	{
		setInt(2, onRight ? 1 : 0);
		this.setAlign(Graphics.BOTTOM | (onRight ? Graphics.LEFT : Graphics.RIGHT));
	}
	
	public final void showText(int textId)
	{
		Widget label = this.firstChild.firstChild.firstChild;
		
		label.setText(ResourceIds.textTable, textId);
		// The id is kept in slot 0 because resetScroll measures the text from it.
		this.setInt(0, textId);
		this.resetScroll();
	}
	
	public final void setTextFont(int fontSlot)
	{
		Widget paragraph = this.firstChild.firstChild.firstChild;
		
		paragraph.setFontSlot(fontSlot);
		this.setInt(3, fontSlot);
	}
	
	public final void setPortraitFrame(int frame)
	{
		this.setInt(1, frame);
	}
	
	private final void renderPortraitBox(Graphics g)
	{
		int oc = g.getColor();
		int c = 0;
		int c2 = 0;
		
		g.setColor(0);
		g.fillRect(0, posY, GameCanvas2.getScreenWidth(), this.getTotalHeight());
		
		Widget p = this.firstChild;
		p.render(g);
		
		AnimatedSprite s = (AnimatedSprite)this.getObj(0);
		
		// Flag 1 puts the sprite at the right edge, at x = screen width minus frame width;
		// otherwise it goes at x 0.
		if (this.getInt(2) == 1)
		{
			s.setPosition(GameCanvas2.getScreenWidth() - s.frameWidth, posY);
		}
		else
		{
			s.setPosition(0, posY);
		}
		
		s.currentFrame = this.getInt(1);
		s.draw(g);
		
		g.setColor(oc);
	}
}

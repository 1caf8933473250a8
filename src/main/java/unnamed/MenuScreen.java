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
	
	public final void onLayout(int u)
	{
		switch(this.getType()) {
			case 0: break;
			case 1: layoutAbsolute(u); break;
			case 2: break;
			case 3: break;
			case 4: break;
			case 5: layoutStack(u); break;
		}
	}
	
	public final void renderChildren(Graphics g)
	{
		switch(this.getType()) {
			case 0: renderWrapped(g); break;
			case 1: renderStack(g); break;
			case 2: renderRow(g); break;
			case 3: renderColumn(g); break;
			case 4: renderImage(g); break;
			case 5: renderFill(g); break;
			case 6: renderText(g); break;
		}
	}
	
	public static final Widget buildRoot()
	{
		Widget root = Widget.newRoot(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		Widget e = Widget.create(0, root, 0, 0);
		root.anchor = Widget.addBreak(e);
		
		return root;
	}
	
	public static final Widget buildItem(
		AnimatedSprite slotA_Icon,
		int p1,
		AnimatedSprite slotB_Icon,
		int p2,
		int flags)
	{
		return buildFrame(
			slotA_Icon,
			p1,
			slotB_Icon,
			p2,
			flags,
			null,
			false);
	}
	
	public static final Widget buildFrame(
		AnimatedSprite slotA_Icon,
		int p1,
		AnimatedSprite slotB_Icon,
		int p2,
		int flags,
		AnimatedSprite iconSprite,
		boolean highlighted)
	{
		Widget root = Widget.newRoot(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		Widget e;
		Widget row;
		
		row = Widget.create(0, root, 0, 0);
		row = Widget.createStack(row);
		row.setFillMode(1);
		
		if (highlighted) {
			Widget.addImage(row, ResourceIds.highlightImage);
		}
		
		Widget box = Widget.createRow(row);
		
		if (iconSprite != null)
		{
			Widget icon = Widget.createCustom(row, iconSprite);
			
			icon.setAlign(0x24);
			icon.setMargins(0, 0, 0, -(iconSprite.sheetY / 8));
		}
		
		e = Widget.createStack(row);
		e.setFillMode(1);
		
		Widget anchor = Widget.addBreak(box);
		
		Widget.addBreak(e);
		Widget column = Widget.createColumn(e);
		column.setAlign(0x21);
		
		if (p1 != -1 || p2 != -1)
		{
			Widget.addBox(box, GameCanvas2.getScreenWidth(), slotA_Icon.sheetY - 4);
			
			Widget row2 = Widget.createRow(column);
			
			row2.setMargins(4, 0, 0, 0);
			e = row2;
			
			e = Widget.createCustom(e, slotA_Icon);
			e.setMargins(0, 0, 0, -4);
			
			if (p1 != -1)
			{
				e = Widget.addText(row2, p1);
				e.setFlags(flags);
				
				e.setAlign(0x21);
			}
			else
			{
				e.visible = false;
			}
			
			Widget.addBreak(column);

			row2 = Widget.createRow(column);
			row2.setMargins(0, 4, 0, 0);
			e = row2;
			
			e = Widget.createCustom(e, slotB_Icon);
			e.setMargins(0, 0, 0, -4);
			
			if (p2 != -1)
			{
				e = Widget.addText(row2, p2);
				e.setFlags(flags);
				
				e.setAlign(0x21);
			}
			else
			{
				e.visible = false;
			}
		}
		
		root.anchor = anchor;
		
		return root;
	}
	
	public final void setSelection(int p1, int p2)
	{
		try
		{
			Widget mainRow = this.firstChild.firstChild.childAt(1).childAt(1);
			Widget s1 = mainRow.firstChild;
			Widget s2 = mainRow.childAt(2);
			Widget s1t = s1.childAt(1);
			Widget s2t = s2.childAt(1);
			
			if (p1 != -1)
			{
				s1.visible = true;
				s1t.applyStyle(ResourceIds.textTable, p1);
			}
			else
			{
				s1.visible = false;
			}
			
			if (p2 != -1)
			{
				s2.visible = true;
				s2t.applyStyle(ResourceIds.textTable, p2);
			}
			else
			{
				s2.visible = false;
			}
			
			this.invalidate();
			s1t.invalidate();
			s2t.invalidate();
		}
		catch (Exception e)
		{
		}
	}
	
	private final void renderWrapped(Graphics g)
	{
		firstChild.render(g);
	}
	
	public static final Widget createList(Widget parent)
	{
		Widget e = Widget.create(1, parent, 2, 0);
		Widget root = Widget.createRow(e);
		
		e.anchor = root;
		pulseStep = 0;
		
		return e;
	}
	
	public static final void addItem(Widget parent, int label)
	{
		Widget e = Widget.createColumn(parent);
		e.setMargins(0, 0, 0, 3);
		
		AnimatedSprite sp = new AnimatedSprite(ResourceIds.arrowImage);
		sp.currentFrame = 1;
		
		AnimatedSprite sp2 = new AnimatedSprite(ResourceIds.arrowImage);
		sp2.currentFrame = 0;
		
		Widget.createCustom(e, sp);
		Widget.addText(e, label);
		
		Widget.createCustom(e, sp2);
	}
	
	public final void setItemFont(int style)
	{
		this.setInt(1, style);
	}
	
	public final void selectItem(int tab)
	{
		int oldTab = this.getInt(0);
		
		if (oldTab != tab)
		{
			Widget root = this.firstChild;
			Widget e = root.childAt(oldTab);
			
			if (e != null)
			{
				e.firstChild.visible = false;
				e.childAt(2).visible = false;
			}
			
			e = root.childAt(tab);
			
			if (e != null)
			{
				e.firstChild.visible = true;
				e.childAt(2).visible = true;
			}
			
			this.setInt(0, tab);
			pulseStep = 0;
		}
	}
	
	private final void layoutAbsolute(int u)
	{
		if (u == 0)
		{
			Widget root = this.firstChild;
			root.setFillMode(1);
			
			Widget e;
			
			for (e = root.firstChild; e != null; e = e.nextSibling)
			{
				Widget label = e.childAt(1);
				
				label.setFlags(this.getInt(1));
				label.setAlign(3);
				
				e.firstChild.visible = false;
				e.childAt(2).visible = false;
			}
			
			e = root.childAt(this.getInt(0));
			
			if (e != null)
			{
				Widget label = e.childAt(1);
				
				label.setFlags(this.getInt(1));
				
				e.firstChild.visible = true;
				e.childAt(2).visible = true;
			}
		}
	}
	
	private final void renderStack(Graphics g)
	{
		Widget root = this.firstChild;
		Widget e = root.childAt(this.getInt(0));
		
		// offsets of the selected entry during the first eight frames after a change
		if (pulseStep < 8 && e != null)
		{
			Widget cursor = e.firstChild;
			Widget label = e.childAt(2);
			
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
	
	public static final Widget buildHeader(Widget parent)
	{
		Widget e = Widget.create(5, parent, 3, 0);
		
		AnimatedSprite sp = new AnimatedSprite(ResourceIds.arrowImage);
		sp.currentFrame = 0;
		
		AnimatedSprite sp2 = new AnimatedSprite(ResourceIds.arrowImage);
		sp2.currentFrame = 1;
		
		Widget column = Widget.createColumn(e);
		Widget.createCustom(column, sp);
		
		Widget anchor = Widget.createStack(column);
		
		Widget.createCustom(column, sp2);
		
		e.anchor = anchor;
		
		return e;
	}
	
	public final void setHighlight(boolean highlighted)
	{
		this.setInt(2, highlighted ? 1 : 0);
	}
	
	public final void highlight(int cursor)
	{
		this.setInt(0, cursor);
	}
	
	private final void layoutStack(int u)
	{
		if (u == 0)
		{
			Widget root = this.firstChild.childAt(1);
			
			for (Widget e = root.firstChild; e != null; e = e.nextSibling)
			{
				e.setFlags(this.getInt(1));
			}
		}
	}
	
	private final void renderFill(Graphics g)
	{
		Widget root = firstChild.childAt(1);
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
		Widget root = Widget.addBreak(e);
		
		e.anchor = root;
		return e;
	}
	
	public final int getPage()
	{
		return getInt(1);
	}
	
	public final void offsetBy(int x, int y)
	{
		int dx = this.getInt(0);
		int dy = this.getInt(1);
		
		dx -= x;
		dy -= y;
		
		this.setInt(0, dx);
		this.setInt(1, dy);
	}
	
	public final void scrollTo(int x, int y)
	{
		this.setInt(0, x);
		this.setInt(1, y);
	}
	
	private final void renderRow(Graphics g)
	{
		int ocx = BitmapText.getClipX(g);
		int ocy = BitmapText.getClipY(g);
		int ocw = BitmapText.getClipWidth(g);
		int och = BitmapText.getClipHeight(g);
		
		int x = this.getInt(0);
		int y = this.getInt(1);
		Widget root = this.firstChild;
		
		BitmapText.setClipRect(g, this.posX + this.marginLeft, this.posY + this.marginTop, this.getTotalWidth() - 2 * (this.marginLeft + this.marginRight), this.getTotalHeight() - 2 * (this.marginTop + this.marginBottom));
		g.translate(-x, -y);
		root.render(g);
		g.translate(x, y);
		BitmapText.setClipRect(g, ocx, ocy, ocw, och);
	}
	
	private final void renderColumn(Graphics g)
	{
		int oc = g.getColor();
		g.setColor(this.color);
		g.fillRect(0, posY, GameCanvas2.getScreenWidth(), this.getTotalHeight());
		
		Widget root = this.firstChild;
		root.render(g);
		
		g.setColor(oc);
	}
	
	public static final Widget createBox(Widget parent, int width, int dep)
	{
		Widget e = Widget.create(4, parent, 2, 0);
		Widget root = Widget.addBox(e, width, dep);
		
		e.anchor = root;
		return e;
	}
	
	public final void setCornerRadius(int a)
	{
		setInt(1, a);
	}
	
	public final void setAnchor(int b)
	{
		setInt(0, b);
	}
	
	private final void renderImage(Graphics g)
	{
		int oc = g.getColor();
		
		int a = this.getInt(0);
		int b = this.getInt(1);
		Widget root = this.firstChild;
		
		if (a > 0)
		{
			g.setColor(0);

			if (b == 0)
			{
				g.fillRect(posX, posY, root.getTotalWidth(), a);
				g.fillRect(posX, posY + root.getTotalHeight() - a, root.getTotalWidth(), a);
			}
			else
			{
				g.fillRoundRect(posX, (posY + this.marginTop) - this.marginBottom, root.getTotalWidth(), root.getTotalHeight(), b, b);
			}
		}
		
		g.setColor(this.color);

		if (this.filled)
		{
			if (b != 0)
			{
				g.fillRoundRect(posX + a, ((posY + a) + this.marginTop) - this.marginBottom, root.getTotalWidth() - (2 * a), root.getTotalHeight() - (2 * a), b, b);
			}
			else
			{
				g.fillRect(posX, (posY + a) + this.marginTop, root.getTotalWidth(), root.getTotalHeight() - (2 * a));
			}
		}
		else if (a >= 0)
		{
			if (b != 0)
			{
				g.drawRoundRect(posX, posY + a, root.getTotalWidth(), root.getTotalHeight() - (2 * a), b, b);
			}
			else
			{
				g.drawRect(posX, posY + a, root.getTotalWidth(), root.getTotalHeight() - (2 * a));
			}
		}
		
		root.render(g);
		
		g.setColor(oc);
	}
	
	public static final Widget buildBox(Widget parent, int text, int imageInt, int spriteFrame, boolean p1, byte p2)
	{
		Widget box = Widget.create(6, parent, 6, 1);
		AnimatedSprite sp = new AnimatedSprite(imageInt);
		
		Widget bounds = Widget.addBox(box, GameCanvas2.getScreenWidth() - sp.sheetX, sp.sheetY);
		bounds.setAlign(0x20 | (p1 ? 4 : 8));
		
		MenuScreen frame = (MenuScreen) createScroller(bounds);
		frame.setAlign(3);
		
		Widget item = Widget.addParagraph(frame, text, true);
		item.setAlign(3);
		item.setFlags(p2);
		
		box.setObj(0, sp);
		
		box.setInt(0, text);
		box.setInt(1, spriteFrame);
		box.setInt(2, p1 ? 1 : 0);
		box.setInt(3, p2);
		
		box.anchor = bounds;
		return box;
	}
	
	private void updateLayout()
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
		int w = GameCanvas2.getScreenWidth() - s.sheetX;
		h = BitmapText.countWrappedLines(
								BitmapText.getOffsetRef(ResourceIds.textTable, offset),
								w) - (s.sheetY / h);
		MenuScreen p = (MenuScreen)this.firstChild.firstChild;

		p.scrollTo(0, 0);
		BitmapText.selectSlot(depth);
	
		setInt(4, 0);
		setInt(5, h);
	}
	
	public final void setFlag(boolean flag)
	{
		setInt(2, flag ? 1 : 0);
		this.setAlign(0x20 | (flag ? 4 : 8));
	}
	
	public final void applyValue(int value)
	{
		Widget label = this.firstChild.firstChild.firstChild;
		
		label.applyStyle(ResourceIds.textTable, value);
		this.setInt(0, value);
		this.updateLayout();
	}
	
	public final void setFont(int a)
	{
		Widget s = this.firstChild.firstChild.firstChild;
		
		s.setFlags(a);
		this.setInt(3, a);
	}
	
	public final void setFrame(int page)
	{
		this.setInt(1, page);
	}
	
	private final void renderText(Graphics g)
	{
		int oc = g.getColor();
		int c = 0;
		int c2 = 0;
		
		g.setColor(0);
		g.fillRect(0, posY, GameCanvas2.getScreenWidth(), this.getTotalHeight());
		
		Widget p = this.firstChild;
		p.render(g);
		
		AnimatedSprite s = (AnimatedSprite)this.getObj(0);
		
		if (this.getInt(2) == 1)
		{
			s.setPosition(GameCanvas2.getScreenWidth() - s.sheetX, posY);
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

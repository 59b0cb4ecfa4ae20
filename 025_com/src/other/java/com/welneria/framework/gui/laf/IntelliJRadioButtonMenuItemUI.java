/*
 * Menu item UI for radio items. When an item is selected, it paints a 20-pixel-wide strip in a
 * fixed selection colour just past the border's left inset. When the item has no icon, or its icon
 * is of type cb, a check icon is used while painting. For items of type p_2.c, that icon is passed
 * through a call before painting, and null is passed after. For other items, it replaces the check
 * icon argument.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.al;
import com.welneria.framework.gui.cb;
import com.welneria.framework.gui.cy;
import com.welneria.framework.gui.p_2;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

/**
 * <p>Class IntelliJRadioButtonMenuItemUI.</p>
 *
 */
public class IntelliJRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {
	private static final Icon checkIcon = al.a("checked_16.png");
	
	/** Constant <code>selectionColor="cy.l() ? UIManager.getColor(\"List.selectionBackground\") : new Color(204, 228, 247)"</code> */
	public static final Color selectionColor = cy.l() ? UIManager.getColor("List.selectionBackground") : new Color(204, 228, 247);
	
	/**
	 * Recomputed on every paint from the item's current icon and read by both checks in
	 * paintMenuItem.
	 */
	private boolean useCheckIcon;
	
	/**
	 * <p>createUI.</p>
	 *
	 * @param c a {@link javax.swing.JComponent} object.
	 * @return a {@link javax.swing.plaf.ComponentUI} object.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new IntelliJRadioButtonMenuItemUI();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		super.paintBackground(g, menuItem, bgColor);
		if (menuItem.isSelected()) {
			// The previous colour is saved and restored, so later painting sees the colour the
			// caller set.
			Color tempColor = g.getColor();
			g.setColor(selectionColor);
			int height = menuItem.getHeight();
			// With a border left inset of 3 and an item height of 22, the strip starts at x=5, y=1
			// and is 20 wide and 20 high.
			g.fillRect(this.getLeftInset(menuItem) + 2, 1, 20, height - 2);
			g.setColor(tempColor);
		}
	}
	
	private int getLeftInset(JMenuItem menuItem) {
		Border border = menuItem.getBorder();
		if (border != null) {
			return border.getBorderInsets(menuItem).left;
		} else {
			// Items without a border are treated as having a 2-pixel left inset.
			return 2;
		}
	}
	
	private boolean hasDefaultIcon() {
		return ( super.menuItem.getIcon() == null 
				|| super.menuItem.getIcon() instanceof cb ); 
	}

	/** {@inheritDoc} */
	@Override
	protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
		useCheckIcon = hasDefaultIcon();
		
		if ( this.useCheckIcon && super.menuItem.isSelected() ) {
			if ( super.menuItem instanceof p_2.c ) {
				((p_2.c)super.menuItem).a(this.checkIcon);
			} else {
				// Reassigning the parameter changes only the icon passed to super.paintMenuItem
				// below, not the item itself.
				checkIcon = this.checkIcon;
			}
		}
	
		super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
		
		if ( this.useCheckIcon && super.menuItem instanceof p_2.c ) {
			((p_2.c)super.menuItem).a(null);
		}		
	}	
}

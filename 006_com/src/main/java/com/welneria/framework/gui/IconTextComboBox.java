/*
 * Combo box whose preferred height is fixed by its DisplayMode, while the width comes from normal
 * combo box sizing. Both heights are measured once at class load, from throwaway combo boxes that
 * use a 16×16 SizedIcon or a single space as prototype.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Combo box that fixes its preferred height to that of a combo box with an icon or a text prototype.
 *
 */
public class IconTextComboBox extends JComboBox {

	private static final int iconHeight;
	private static final int textHeight;
	
	static {
		JComboBox iconBox = new JComboBox();
		iconBox.setPrototypeDisplayValue(new SizedIcon(16,16));
		iconHeight = (int) iconBox.getPreferredSize().getHeight();
		
		JComboBox textBox = new JComboBox();
		textBox.setPrototypeDisplayValue(" ");
		textHeight = (int) textBox.getPreferredSize().getHeight();
	}
	
	private DisplayMode displayMode;
	
	public IconTextComboBox(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}
	
	public IconTextComboBox(Object[] values, DisplayMode displayMode) {
		super(values);
		this.displayMode = displayMode;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension preferredSize = super.getPreferredSize();
		// Any mode other than ICON, null included, gets the text height.
		preferredSize.height = displayMode == DisplayMode.ICON ? iconHeight : textHeight;
		
		return preferredSize;
	}
}

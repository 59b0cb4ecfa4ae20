/*
 * Combo box whose preferred width comes from Swing but whose height is pinned to one of two
 * values. Both values are measured once, when the class loads, from throwaway combo boxes holding
 * a 16×16 icon or a single-space string.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComboBox;

public class FixedHeightComboBox<E> extends JComboBox<E> {

	public enum DisplayMode {
		ICON, TEXT;
	}

	private static final int ICON_HEIGHT;
	private static final int TEXT_HEIGHT;

	static {
		JComboBox<Icon> jcb = new JComboBox<>();
		jcb.setPrototypeDisplayValue(new SizedIcon(16, 16));
		ICON_HEIGHT = jcb.getPreferredSize().height;

		JComboBox<String> foo = new JComboBox<>();
		foo.setPrototypeDisplayValue(" ");
		TEXT_HEIGHT = foo.getPreferredSize().height;
	}

	private DisplayMode setStyle1;

	public FixedHeightComboBox(DisplayMode setStyle) {
		this.setStyle1 = setStyle;
	}

	public FixedHeightComboBox(E[] iff, DisplayMode setStyle) {
		super(iff);
		this.setStyle1 = setStyle;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension res = super.getPreferredSize();
		// Fix height
		res.height = (setStyle1 == DisplayMode.ICON) ? ICON_HEIGHT : TEXT_HEIGHT;
		return res;
	}
}

/*
 * Tree filter field that delegates hint label, background painting, preferred and minimum size,
 * and focus reporting to FilterFieldUtils.
 */
package com.welneria.framework.gui;

import com.jidesoft.tree.QuickTreeFilterField;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.tree.TreeModel;

public class HintedTreeFilterField extends QuickTreeFilterField {

	public HintedTreeFilterField(TreeModel model) {
		super(model);
		FilterFieldUtils.installHintLabel(this, _hintLabel);
	}

	@Override
	public Dimension getPreferredSize() {
		return FilterFieldUtils.adjustPreferredSize(super.getPreferredSize());
	}

	@Override
	public Dimension getMinimumSize() {
		return FilterFieldUtils.adjustMinimumSize(super.getMinimumSize());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The background is painted before the superclass so the text is drawn over it.
		FilterFieldUtils.paintFieldBackground(g, this);
		super.paintComponent(g);
	}

	@Override
	public boolean hasFocus() {
		return FilterFieldUtils.hasFocus(this);
	}
}

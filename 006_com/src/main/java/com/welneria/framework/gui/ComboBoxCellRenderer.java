package com.welneria.framework.gui;

import com.welneria.framework.gui.hyperlink.ShadowedStyledLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxUI;

import net.miginfocom.swing.MigLayout;

public abstract class ComboBoxCellRenderer extends ListCellRendererPanel {
	private static Method rectangleMethod;

	private static Method getRectangleMethod() throws NoSuchMethodException {
		// The reflective lookup runs once and is cached, with no synchronization, so calls must
		// stay on the event dispatch thread.
		if (rectangleMethod == null) {
			Method method = BasicComboBoxUI.class.getDeclaredMethod(
					"rectangleForCurrentValue", new Class[] {});
			method.setAccessible(true);
			rectangleMethod = method;
		}
		return rectangleMethod;
	}

	private ShadowedStyledLabel leftLabel;
	private ShadowedStyledLabel rightLabel;

	// When set to a JComboBox, restrict painting so that it doesn't grow past
	// the edges of the closed combo box.
	private JComboBox comboBox;

	protected void init() {
		// The field names are swapped relative to the factory methods: leftLabel comes from
		// createRightLabel() and rightLabel from createLeftLabel().
		leftLabel = styleLabel(createRightLabel());
		rightLabel = styleLabel(createLeftLabel());
		setLayout(new MigLayout("nocache, fillx, insets 0",
				"[]push[]", "[]"));
		add(leftLabel);
		add(rightLabel, "gapright 10");
	}

	protected abstract void configure(ShadowedStyledLabel leftLabel,
			ShadowedStyledLabel rightLabel, Object value);

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);

		isSelected = isEffectivelySelected(isSelected, index);

		rightLabel.setIgnoreColorSettings(isSelected);
		rightLabel.clearStyleRanges();
		// The size limits from the previous cell are cleared so that getPreferredSize() measures
		// the new text.
		leftLabel.setPreferredSize(null);
		leftLabel.setMaximumSize(null);
		leftLabel.setIgnoreColorSettings(isSelected);
		leftLabel.clearStyleRanges();

		// Clear the right label before configure() fills it in.
		rightLabel.setText("");

		configure(leftLabel, rightLabel, value);
		updateWidth(list, index);
		invalidate();

		return this;
	}

	protected ShadowedStyledLabel createLeftLabel() {
		return new ShadowedStyledLabel();
	}

	protected ShadowedStyledLabel createRightLabel() {
		return new ShadowedStyledLabel();
	}

	protected ShadowedStyledLabel styleLabel(ShadowedStyledLabel label) {
		return label;
	}

	// The width of the cell changes to display just two left and right text
	// items.
	// The left fits to any area not used for the right.
	private void updateWidth(JList list, int index) {
		Dimension dim1 = leftLabel.getPreferredSize();
		int max1 = dim1.width;
		// The left label is capped at getMaxWidth(), which is 200 by default.
		int width1 = Math.min(max1, getMaxWidth());
		int width2 = getFixedWidth();
		if (width2 == -1) {
			// If configured for the combo renderer, then try to obtain the
			// closed combo
			// rect to force the cell to fit within it.
			if (comboBox != null && index == -1) {
				Rectangle rect;
				try {
					Method method = getRectangleMethod();
					rect = (Rectangle) method.invoke(comboBox.getUI());
					width2 = rect.width;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} else {
				Insets insets = list.getInsets();
				width2 = list.getWidth() - insets.left - insets.right;
			}
			// Leaves 10 pixels to match the gap after the right label.
			width2 = width2 - 10;
		}
		// Example: a left label preferred at 300 is capped to 200; with an available width of 400
		// and a right label of 80, the left gets max(200, 310) = 310, then min(300, 310) = 300.
		int dx1 = Math.max(width1, width2 - rightLabel.getPreferredSize().width);
		dx1 = Math.min(max1, dx1); // don't pad increase size

		// Limit the left label to the space the right label leaves over.
		dim1.width = dx1;
		leftLabel.setPreferredSize(dim1);
		leftLabel.setMaximumSize(dim1);
		leftLabel.setSize(dim1);
	}

	protected int getMaxWidth() {
		return 200;
	}

	/**
	 * Any value other than -1 replaces the measured available width, and the 10 pixel gap is then
	 * not subtracted.
	 */
	protected int getFixedWidth() {
		return -1;
	}

	protected void applyBackground(Color bg) {
		leftLabel.setBackground(bg);
		rightLabel.setBackground(bg);
	}

	protected void applyForeground(Color fg) {
		leftLabel.setForeground(fg);
		rightLabel.setForeground(fg);
	}

	public void setComboBox(JComboBox value) {
		this.comboBox = value;
	}

	protected boolean isSelectionRestricted() {
		return comboBox != null;
	}
}

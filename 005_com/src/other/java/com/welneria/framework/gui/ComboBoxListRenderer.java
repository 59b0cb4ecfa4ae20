/*
 * Renders a combo box entry as two styled labels in one row: the primary sits at the left and the
 * secondary is pushed to the right. Subclasses fill in the text through fillLabels. Each render
 * call resets both labels, lets fillLabels set the content, then caps the primary label's width so
 * the secondary still fits. initLayout must run before rendering because it builds the labels.
 * setComboBox lets the width for the closed combo's own display (index -1) come from the combo
 * itself.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.laf.CustomStyledLabelUI;
import com.install4j.api.Util;
import com.jidesoft.swing.StyledLabel;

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

public abstract class ComboBoxListRenderer extends AbstractListCellRenderer {
	private static Method rectangleMethod;
	private StyledLabel primaryLabel;
	private StyledLabel secondaryLabel;
	private JComboBox comboBox;
	
	/**
	 * Looks up BasicComboBoxUI's non-public rectangleForCurrentValue by reflection once and caches
	 * it in a static field; if the lookup fails, NoSuchMethodException reaches the caller.
	 */
	private static Method getRectangleMethod() throws NoSuchMethodException {
		if(rectangleMethod == null) {
			Method method = BasicComboBoxUI.class.getDeclaredMethod("rectangleForCurrentValue");
			method.setAccessible(true);
			rectangleMethod = method;
		}
		return rectangleMethod;
	}
	
	protected void initLayout() {
		primaryLabel = styleLabel(createPrimaryLabel());
		secondaryLabel = styleLabel(createSecondaryLabel());

		setLayout(new MigLayout("nocache, fillx, insets 0", "[]push[]", "[]"));
		add(primaryLabel);
		add(secondaryLabel, "gapright 10");
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		boolean ignoreColorSettings = useSelectionColors(isSelected, index);
		secondaryLabel.setIgnoreColorSettings(ignoreColorSettings);
		secondaryLabel.clearStyleRanges();
		// Preferred and maximum sizes are cleared so that sizeLabels measures the new text rather
		// than the cap left by the previous cell.
		primaryLabel.setPreferredSize(null);
		primaryLabel.setMaximumSize(null);
		primaryLabel.setIgnoreColorSettings(ignoreColorSettings);
		primaryLabel.clearStyleRanges();
		
		secondaryLabel.setText("");
		
		fillLabels(primaryLabel, secondaryLabel, value);
		
		sizeLabels(list, index);

		invalidate();

		return this;
	}
	
	protected abstract void fillLabels(StyledLabel primaryLabel, StyledLabel secondaryLabel, Object value);
	
	protected StyledLabel createSecondaryLabel() {
		return newLabel();
	}

	protected StyledLabel createPrimaryLabel() {
		return newLabel();
	}

	/**
	 * The empty revalidate keeps the text and size changes made on every render from queuing
	 * layout work.
	 */
	private static StyledLabel newLabel() {
		return new StyledLabel() {
			@Override
			public void revalidate() {}
		};
	}
	
	protected StyledLabel styleLabel(StyledLabel label) {
		label.putClientProperty(CustomStyledLabelUI.RENDERER_PROPERTY, true);
		return label;
	}

	private void sizeLabels(JList list, int index) {
		Dimension primarySize = primaryLabel.getPreferredSize();
		int primaryWidth = primarySize.width;
		// minWidth never exceeds the label's own width, so a short text is not widened up to 200.
		int minWidth = Math.min(primaryWidth, getMinWidth());
		int fixedWidth = getFixedWidth();
		
		// A value of -1 means no fixed width. It is taken from the combo's current-value area when
		// painting the closed combo (index -1), and otherwise from the list's inner width. If the
		// reflective call throws, the trace is printed and the width stays -1, so the primary
		// label ends up at minWidth.
		if(fixedWidth == -1) {
			if(comboBox != null && index == -1) {
				if(Util.isMacOS()) {
					fixedWidth = comboBox.getWidth() - 36;
				} else {
					try {
						fixedWidth = ((Rectangle) getRectangleMethod().invoke(comboBox.getUI())).width;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} else {
				Insets insets = list.getInsets();
				fixedWidth = list.getWidth() - insets.left - insets.right;
			}
			fixedWidth -= 10;
		}
		
		// Example: primary 300 wide, list 250 wide with no insets, secondary 60. fixedWidth is
		// 240, so the primary gets min(300, max(200, 180)) = 200.
		primarySize.width = Math.min(
				primaryWidth, 
				Math.max(
						minWidth,
						fixedWidth - secondaryLabel.getPreferredSize().width));
		primaryLabel.setPreferredSize(primarySize);
		primaryLabel.setMaximumSize(primarySize);
		primaryLabel.setSize(primarySize);
	}

	protected int getMinWidth() {
		return 200;
	}
	
	protected int getFixedWidth() {
		return -1;
	}
	
	@Override
	protected void setBackgroundColor(Color color) {
		primaryLabel.setBackground(color);
		secondaryLabel.setBackground(color);
	}

	@Override
	protected void setForegroundColor(Color color) {
		primaryLabel.setForeground(color);
		secondaryLabel.setForeground(color);
	}

	public void setComboBox(JComboBox comboBox) {
		this.comboBox = comboBox;
	}
	

	@Override
	protected boolean hasComboBox() {
		return comboBox != null;
	}
}

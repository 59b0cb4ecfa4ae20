package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer of suggestion rows: a caption (icon and main text) on the left and a
 * subtitle with details after it. Subclasses fill both labels for each value; the row is painted
 * selected and enabled as isParameterSelectable and isParameterEnabled decide.
 */
public abstract class SuggestionRenderer implements ListCellRenderer<Object> {
	private JPanel panel;
	private StyledLabel caption;
	private StyledLabel subtitle;

	/** Builds the row component; called by subclasses once their own fields are set. */
	protected void initRenderer() {
		caption = prepareLabel(new StyledLabel());
		subtitle = prepareLabel(new StyledLabel());
		panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		panel.add(caption, BorderLayout.WEST);
		panel.add(subtitle, BorderLayout.CENTER);
	}

	/** Sets up a new label; returns the label to use. */
	protected StyledLabel prepareLabel(StyledLabel label) {
		label.setOpaque(false);
		return label;
	}

	/** Fills caption and subtitle for the value. Both are empty when this is called. */
	protected abstract void customizeLabels(StyledLabel caption, StyledLabel subtitle, Object value);

	protected boolean isParameterSelectable(boolean selected, int index) {
		return selected;
	}

	protected boolean isParameterEnabled(boolean enabled, int index) {
		return enabled;
	}

	protected int getPreferredWidth() {
		return -1;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		caption.clearStyleRanges();
		caption.setText("");
		caption.setIcon(null);
		subtitle.clearStyleRanges();
		subtitle.setText("");
		customizeLabels(caption, subtitle, value);

		boolean selected = isParameterSelectable(isSelected, index);
		boolean enabled = isParameterEnabled(list.isEnabled(), index);
		panel.setOpaque(selected);
		panel.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
		caption.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
		subtitle.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
		caption.setEnabled(enabled);
		subtitle.setEnabled(enabled);

		int width = getPreferredWidth();
		panel.setPreferredSize(null);
		if (width > 0)
			panel.setPreferredSize(new Dimension(width, panel.getPreferredSize().height));
		return panel;
	}
}

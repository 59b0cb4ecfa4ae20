/*
 * Renders a tree row from a String array: each entry is parsed as StyledLabelBuilder markup into
 * one of a fixed row of StyledLabels laid out left to right. The superclass call first sets the
 * background, border and node icon, and the icon lands on the first label.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

// This TreeCellRenderer takes an array of styled strings and renders
// them all in the same JTree row, one label per entry.
public class MultiLabelTreeCellRenderer extends TreeCellRendererPanel {
	private int labelCount;
	private StyledLabel[] labels;

	public MultiLabelTreeCellRenderer(int labelCount) {
		this.labelCount = labelCount;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		labels = new StyledLabel[labelCount];
		for (int i = 0; i < labelCount; i++) {
			labels[i] = new StyledLabel();
			add(labels[i]);
		}
	}

	public StyledLabel[] getLabels() {
		return labels;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded,
				leaf, row, hasFocus);

		DefaultTreeCellRenderer r = getRenderer();

		if (!(value instanceof String)) {
			// Any value that isn't a String must be a String array with at least labelCount
			// entries, or this cast or the indexing below throws.
			String[] labelData = (String[]) value;
			for (int i = 0; i < labelCount; i++) {
				StyledLabel l = labels[i];
				// Selected rows ignore the labels' own style colors, and the previous row's style
				// ranges are cleared before the new text goes in.
				l.setIgnoreColorSettings(selected);
				l.clearStyleRanges();
				if (labelData[i] != null) {
					StyledLabelBuilder.setStyledText(l, labelData[i]);
				}
				l.setBackground(r.getBackground());
				l.setEnabled(tree.isEnabled());
				setEnabled(false);
				l.setForeground(r.getForeground());
			}
			return this;
		}
		return r;
	}

	// TreeCellRendererPanel template method
	protected JLabel getLabel() {
		return labels[0];
	}

	public Dimension getPreferredSize() {
		int count = 0;
		int maxHeight = 0;
		for (StyledLabel label : labels) {
			Dimension prefSize = label.getPreferredSize();
			count += prefSize.width;
			maxHeight = Math.max(maxHeight, prefSize.height);
		}
		// Width is the sum of the label widths plus 3 pixels and height is the tallest label:
		// widths 40 and 60 with heights 16 and 18 give 103 by 18.
		return new Dimension(count + 3, maxHeight);
	}
}

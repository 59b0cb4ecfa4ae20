/*
 * Renderer for the path tree with three columns. Reference nodes pass their label parts to the
 * multi-column base, with path and warning icons. Any other node, such as the root, passes its
 * toString with memory icons. Because one renderer instance is reused for every row, each branch
 * sets both leading and trailing icons on every call.
 */
package com.zendeno.frontend.heapwalker.pathtree;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.TreeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;

public class PathTreeCellRenderer extends TreeUtils.MultiColumnRenderer
{
	private static final Icon memoryIcon = FrontendUtil.loadImage("memory_16.png");
	private static final Icon pathIcon = FrontendUtil.loadImage("arrow_diagonal_up_16.png");
	private static final Icon warningIcon = FrontendUtil.loadImage("warning_triangle_16.png");

	/**
	 * One entry per column, matching the 3 given to super. Colors is never filled, so every entry
	 * stays null.
	 */
	private static final Font[] fonts = new Font[3];
	private static final Color[] colors = new Color[3];

	static
	{
		// Derived from a new JLabel's default font: plain first column, bold second, and the third
		// reuses the plain one.
		Font font = new JLabel().getFont();

		fonts[0] = font.deriveFont(Font.PLAIN);
		fonts[1] = font.deriveFont(Font.BOLD);
		fonts[2] = fonts[0];
	}

	public PathTreeCellRenderer()
	{
		super(3, fonts, colors);
	}

	public Component getTreeCellRendererComponent(
		JTree tree, Object value,
		boolean selected, boolean expanded,
		boolean leaf, int row,
		boolean hasFocus)
	{
		if (value instanceof PathTreeNode) { // reference nodes are rendered from their label parts
			PathTreeNode node = (PathTreeNode) value;

			setLeadingIcon(pathIcon);
			setTrailingIcon(pathIcon);
			setWarningIcon(warningIcon);

			return super.getTreeCellRendererComponent(
				tree, node.getLabels(), selected, expanded, leaf, row, hasFocus);
		}
		else { // the root node shows its plain text
			setLeadingIcon(memoryIcon);
			setTrailingIcon(memoryIcon);

			return super.getTreeCellRendererComponent(
				tree, value.toString(), selected, expanded, leaf, row, hasFocus);
		}
	}
}

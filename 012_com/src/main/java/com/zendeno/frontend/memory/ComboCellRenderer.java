/*
 * Renders combo box entries as a tree, where entries that are not selectable get a connector icon
 * and all others get a zero-sized icon. The model sets the indented flag as each entry is fetched,
 * and the painter reads it to stop the vertical line at mid height, which marks the last child of
 * a group.
 */
package com.zendeno.frontend.memory;

import com.app.ui.SizedIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class ComboCellRenderer extends DefaultListCellRenderer {

	private boolean indented = false;
	private IconPainter indentIcon;
	private Icon emptyIcon = new SizedIcon(0, 0);

	public ComboCellRenderer() {
		indentIcon = new IconPainter();
	}

	public void setIndented(boolean indented) {
		this.indented = indented;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if(list != null) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
		// Index -1 is the value shown in the closed combo box, so it is never indented. A non-null
		// value must be an Item.
		if(index >= 0 && value != null && !((ComboSelectorPanel.Item) value).isSelectable()) {
			setIcon(indentIcon);
		}
		else {
			setIcon(emptyIcon);
		}
		return this;
	}

	static Icon getEmptyIcon(ComboCellRenderer renderer) { return renderer.emptyIcon; }

	/**
	 * The renderer holds one flag for all cells, so it only describes the cell the model fetched
	 * last.
	 */
	static boolean isIndented(ComboCellRenderer renderer) { return renderer.indented; }

	private class IconPainter implements Icon {

		private static final int LINE_OFFSET = 8;
		private static final int INDENT_WIDTH = 8;

		/**
		 * With the zero-width empty icon this is 16 pixels: 8 to the vertical line plus an 8-pixel
		 * branch.
		 */
		public int getIconWidth() { return 16 + getEmptyIcon(ComboCellRenderer.this).getIconWidth(); }

		public int getIconHeight() { return ComboCellRenderer.this.getHeight(); }

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color oldColor = g.getColor();
			g.setColor(Color.DARK_GRAY);
			int yOffset = (int) Math.floor(0.5* (getIconHeight() - getEmptyIcon(ComboCellRenderer.this).getIconHeight()));
			drawTreeLines(g, x, y);
			getEmptyIcon(ComboCellRenderer.this).paintIcon(c, g, 16, yOffset);
			g.setColor(oldColor);
		}

		// Tree connector: a vertical line that stops halfway when the flag is set, plus a horizontal branch
		private void drawTreeLines(Graphics g, int x, int y) {
			int verticalLineX = x + LINE_OFFSET;
			int height = getIconHeight();

			// This is mid height of the cell. For a height of 20 at y 0, the branch runs at y 10
			// from x 8 to x 16.
			int verticalLineHeight = y + (int) Math.floor(0.5 * height);
			g.drawLine(verticalLineX, y, verticalLineX, isIndented(ComboCellRenderer.this) ? verticalLineHeight : y + height - 1);
			g.drawLine(verticalLineX, verticalLineHeight, verticalLineX + INDENT_WIDTH, verticalLineHeight);
		}
	}
}

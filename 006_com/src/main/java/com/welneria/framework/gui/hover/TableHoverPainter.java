package com.welneria.framework.gui.hover;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableColumnModel;

import com.welneria.framework.gui.grid.editing.IndentedExpandablePanel;

/**
 * A panel that paints one renderer.
 */
class TableHoverPainter extends PopupPanel {
	/**
	 * Only the setter in the constructor writes this, so it is fixed for the panel's lifetime.
	 */
	private boolean leftEdge; // whether the leftmost pixel is clipped off when painting
	private JTable table;
	
	/**
	 * Constructs a panel that will paint the renderer for the hovered cell.
	 * 
	 * @param source The source that supplies the renderer.
	 * @param leftEdge Whether the leftmost pixel is clipped off when painting.
	 */
	public TableHoverPainter(TableHoverTarget source, boolean leftEdge) {
		super(source);
		this.leftEdge = leftEdge;
		table = (JTable)source.getAnchor();
		// Borders are turned off because the painted grid lines take their place.
		bordered = false;
	}
	
	/**	
	 * Paints the renderer if its not null.
	 */
	@Override
	public void paintComponent(Graphics g) {
		Component renderer = source.getContent();
		int xo = 0;
		if (renderer instanceof IndentedExpandablePanel) {
			IndentedExpandablePanel panel = (IndentedExpandablePanel)renderer;
			// The node indent is clipped off too, so the expansion starts at the cell text, not at
			// the tree indentation.
			xo = panel.getNodeIndent();
		}

		// clip off the left edge and any node indent
		if (leftEdge || xo > 0) {
			// For example, an indent of 12 starts the clip at x = 13, hiding the one-pixel edge
			// plus the indent.
			g.setClip(1 + xo, 0, getWidth(), getHeight());
		}

		if (renderer != null) {			
			paintBackground(g);
			
			g.translate(offsetX, offsetY);
			
			Insets ins = getInsets();
			TableColumnModel cm = table.getColumnModel();
			
			int intercellSpacingWidth = cm.getColumnMargin();
			int intercellSpacingHeight = table.getRowMargin();
			int x = 0;
			int y = 0;
			// For example, a content width of 100, insets of 0 and a column margin of 1 give a
			// renderer width of 100 - 1 - 2 = 97.
			int width = contentSize.width - ins.left - ins.right - intercellSpacingWidth - 2; // one pixel buffer for the edges
			int height = contentSize.height - ins.top - ins.bottom - intercellSpacingHeight - 1; // one pixel buffer for the top and bottom
			// Bounds must be set before doLayout so the renderer lays out at the popup size, not
			// its size in the table.
			renderer.setBounds(x, y, width, height);
			
			renderer.doLayout();
			// Half the intercell spacing plus one pixel keeps the renderer clear of the grid lines
			// painted in paintBackground.
			rendererPane.paintComponent(g, renderer, this, 
											ins.left + 1 + intercellSpacingWidth / 2,
											ins.top + 1 + intercellSpacingHeight / 2, 
											renderer.getWidth(), renderer.getHeight(), true);
			
			// Undoes the translate above so that later painting on g is not shifted.
			g.translate(-offsetX, -offsetY);
		}
	}
	
	/**
	 * Paints the background (via super) as well as the grid lines for the table.
	 */
	@Override
	protected void paintBackground(Graphics g) {
		Insets ins = getInsets();
	
		super.paintBackground(g);
		
		// The grid lines are drawn in the same shifted coordinates as the renderer.
		g.translate(offsetX, offsetY);

		// paint  the rest of the table grid lines
		if (table.getShowVerticalLines()) {
			g.setColor(table.getGridColor());
			// One-pixel vertical lines at the left and right inner edges, copying the table's
			// vertical grid.
			g.fillRect(ins.left, ins.top, 1, contentSize.height - ins.top - ins.bottom);
			g.fillRect(contentSize.width - 1 - ins.right, ins.top, 1, contentSize.height - ins.top - ins.bottom);
		}
  		if (table.getShowHorizontalLines()) {
  			g.setColor(table.getGridColor());
  			// One-pixel horizontal lines at the top and bottom inner edges.
  			g.fillRect(ins.left, ins.top, contentSize.width - ins.left - ins.right, 1);
  			g.fillRect(ins.left, contentSize.height - ins.bottom - 1, contentSize.width - ins.left - ins.right, 1);
  		}
		
		g.translate(-offsetX, -offsetY);
	}
	
	@Override
	protected Color getShadowColor() {
		return UIManager.getColor("control");
	}
}

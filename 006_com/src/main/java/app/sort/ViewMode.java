/*
 * Base for grid tools: attach binds a canvas and a NodeItem grid, and helpers classify
 * primary-button mouse events and hit-test the header strips of columns, above their content, and
 * rows, to its left.
 */
package app.sort;

import app.geom.Bounds;
import app.layout3.AbstractTool;
import app.layout3.Canvas;
import app.layout3.DiagramNode;
import app.layout3.Graph;
import app.layout3.Hit;
import app.sort.MouseEvent2;
import app.layout3.ToolHandler;
import app.layout3.ToolManager;
import app.linked.Node3;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

abstract class ViewMode extends AbstractTool 
		implements ToolHandler {
	Canvas view;
	NodeItem grid;
	
	/**
	 * Both fields are cleared unless the node is a NodeItem and NodeItem.flag is zero, and the hit
	 * tests read grid, so they need such an attach first.
	 */
	public void attach(Canvas view,
			ToolManager mgr,
			DiagramNode node) {
		if (node instanceof NodeItem) {
			this.view = view;
			this.grid = (NodeItem) node;
			if (NodeItem.flag == 0) {
				return;
			}
		}
		this.view = null;
		this.grid = null;
	}
	
	public Cursor cursorFor(MouseEvent2 evt) {
		return null;
	}
	
	boolean isPrimaryButton(MouseEvent2 evt) {
		return evt.getButton() == MouseEvent.BUTTON1;
	}
	
	boolean isPressedPrimary(MouseEvent2 evt) {
		return (evt.getId() == MouseEvent.MOUSE_PRESSED)
			 	&& isPrimaryButton(evt);
	}

	/**
	 * The click count must match exactly, so a triple click is neither a single nor a double
	 * click.
	 */
	boolean isSingleClick(MouseEvent2 evt) {
		return (evt.getId() == MouseEvent.MOUSE_CLICKED)
				&&	(evt.getClickCount() == 1)
				&& isPrimaryButton(evt);
	}
		
	boolean isDoubleClick(MouseEvent2 evt) {
		return (evt.getId() == MouseEvent.MOUSE_CLICKED)
				&& (evt.getClickCount() == 2)
				&& isPrimaryButton(evt);
	}

	/**
	 * With useEmpty and no child columns, the hit area runs from the column's top down to the
	 * first row's y; a column at y 0 with the first row at y 25 tests y 0 to 25. Otherwise it is
	 * the top inset strip. Returns false when that area has no height.
	 */
	boolean hitColumn(EdgeItem col, 
			double px, double py,
			boolean useEmpty) {
		if (useEmpty && (col.getColumnCount() == 0)) {
			// For columns without children, the "empty space"
			// is the space not occupied by other columns.
			//
			double rowY = grid.getGroup()
					.getRow(0).getBounds().getY();
			Rectangle2D cellb = col.getBounds();
			if (rowY > cellb.getY()) {
				// Hit bounds rectangle is limited to "top" space.
				//
				cellb.setFrame(cellb.getX(), cellb.getY(), 
						cellb.getWidth(), rowY - cellb.getY());
				return cellb.contains(px, py);
      }
		}
		else {
			Bounds insets = col.getInsets();
			if (insets.top > 0) {
				// Hit bounds rectangle is limited to "top" space.
				//
				Rectangle2D cellb = col.getBounds();
				cellb.setFrame(cellb.getX(), cellb.getY(), 
						cellb.getWidth(), insets.top);
				return cellb.contains(px, py);
      }
		}
		
		return false;
	}
	
	/**
	 * Row counterpart of hitColumn: the area runs from the row's left edge to the first column's
	 * x, or is the left inset strip, and false is returned when that width is not positive.
	 */
	boolean hitRow(RowItem row, 
			double px, double py, 
			boolean useEmpty) {
		if (useEmpty && (row.getRowCount() == 0)) {
			// For rows without children, the "empty space"
			// is the space not occupied by other rows.
			//
			double colX = grid.getGroup()
					.getColumn(0).getBounds().getX();
			Rectangle2D rowb = row.getBounds();
			if (colX > rowb.getX()) {
				// Bounds rectangle is limited to "left" space.
				//
				rowb.setFrame(rowb.getX(), rowb.getY(), 
						colX	- rowb.getX(), rowb.getHeight());
				return rowb.contains(px, py);
      }
		}
		else {
			Bounds insets = row.getInsets();
			if (insets.left > 0) {
				// Bounds rectangle is limited to "left" space.
				//
				Rectangle2D rowb = row.getBounds();
				rowb.setFrame(rowb.getX(), rowb.getY(), 
						insets.left, rowb.getHeight());
				return rowb.contains(px, py);
      }
		}
		
		return false;
	}
	
	/**
	 * A node hit yields that node, a part hit the part's cell node, and any other hit null.
	 */
	Node3 resolveTarget(Hit hit) {
		if (hit.isNode()) {
			return hit.getNode();
    }
		else if (hit.isPart()) {
			return hit.getPart().getCellNode();
    }
		else {
			return null;
    }	
	}
	
	static DiagramNode createTool(Graph model, Node3 cell) {
		return NodePlacer.getCellOwner(model, cell);
	}

}

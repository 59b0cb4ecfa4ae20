/*
 * Holds a grid node's top-level rows and columns as lists, each exposed through a read-only view,
 * and keeps the grid's size in step when rows or columns are added. Mutators that move cells or
 * insert rows and columns clear the grid's suspended state and restore it in a finally block.
 * Lookups by point or by cell go to static NodeItem helpers, and getAllRows and getAllColumns
 * flatten nested rows and columns depth-first, keeping only expanded ones.
 */
package app.sort;

import app.geom.Bounds;
import app.layout3.DiagramNode;
import app.layout3.Graph;
import app.linked.Node3;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class DefaultGridModel implements GroupItem {
	private final NodeItem grid;
	
	/**
	 * Mutable backing lists; rowsView and columnsView wrap them so callers of getRows and
	 * getColumns get an UnsupportedOperationException on modification, while rowsOf and columnsOf
	 * hand the raw lists to package code.
	 */
	private final List rows;
	private final List columns;
	private final List rowsView;
	private final List columnsView;
	
  /**
   * Set from NodeItem.defaultBounds() when built fresh, and shared with the original when copied.
   */
  private Bounds insets;
  
  /**
   * Starts with one row and one column built from the given sizes, minimums and insets.
   */
  DefaultGridModel(NodeItem g, double columnSize, double rowSize,
      double columnMin, double rowMin,
      Bounds columnInsets, Bounds rowInsets) {
    this.grid = g;
		this.rows = new ArrayList();
    // The view is live, so rows added to the list afterwards show through it.
    this.rowsView = Collections.unmodifiableList(rows);
    this.rows.add(new RowExtent(g, this, rowSize, rowMin, rowInsets));
		this.columns = new ArrayList();
    this.columns.add(new ColumnNodeImpl(g, this, columnSize, columnMin, columnInsets));
    this.columnsView = Collections.unmodifiableList(columns);
		this.insets = NodeItem.defaultBounds();
  }

  /**
   * Builds new RowExtent and ColumnNodeImpl objects from the original's rows and columns for grid
   * g, attaching them to this model; the insets reference is shared with the original.
   */
  DefaultGridModel(NodeItem g, DefaultGridModel original) {
  	int flag = NodeItem.flag;
		this.grid = g;
		this.rows = new ArrayList(original.rows.size());
	  this.rowsView = Collections.unmodifiableList(rows);
	  for (Iterator row = original.rows.iterator(); row.hasNext();) {
			RowExtent newRow = new RowExtent(g, 
					(RowExtent) row.next());
	  	rows.add(newRow);
	  	RowExtent.attachTo(newRow, this);
      if(flag!=0){break;}
		  if(flag!=0){continue;}
    }
		this.columns = new ArrayList(original.columns.size());
	  this.columnsView = Collections.unmodifiableList(columns);
	  for (Iterator column = original.columns.iterator(); column.hasNext();) {
      ColumnNodeImpl newColumn = new ColumnNodeImpl(g,
					(ColumnNodeImpl) column.next());
	  	columns.add(newColumn);
	  	ColumnNodeImpl.attachTo(newColumn, this);
		  if(flag!=0){return;}
      if(flag!=0){break;}
    }
		this.insets = original.insets;
  }
  
	
	//////////////////////////////////////////////////////////
	// GroupItem
  //
	
	public NodeItem getGrid() {
		return grid;
	}

	//////////////////////////////////////////////////////////
	// LayoutNode
  //
	
	public int getRowCount() {
		return rows.size();
	}

	public RowItem getRow(int idx) {
		return (RowItem) rows.get(idx);
	}

	/**
	 * Validates the cell first, returns null if the grid does not hold it, and otherwise finds the
	 * row at the center of the cell's realizer.
	 */
	public RowItem rowAt(Node3 cell) {
		NodeItem.validateCell(grid, cell);
		if (NodeItem.hasCell(grid,cell)) {
			DiagramNode node = NodeItem.realizerOf(getGrid(), cell);
			return NodeItem.rowAt(grid, 
					node.getCenterX(),
					node.getCenterY());
    }
    else {
    	return null;
    }
	}

	public RowItem rowAt(double x, double y) {
		return NodeItem.rowAt(grid, x, y);
	}

	/**
	 * Moves the cell's node to the row's vertical center, clamping its x into the row's horizontal
	 * range; for a row from x 0 to 100 and node x 140 the node lands at x 100. Cells outside the
	 * grid and rows of another model are ignored, and a row with child rows is rejected.
	 */
	public void placeRow(Node3 cell, RowItem row) {
    NodeItem.validateCell(grid, cell);
  if (!NodeItem.hasCell(grid,cell)) {
  		return;
    }
		if (!isOwnRow(row)) {
			return;
    }
		if (!row.getRows().isEmpty()) {
			throw new IllegalArgumentException(
					"row has child rows");
    }
		
		// Suspension is lifted for the move and restored in finally, so an exception still leaves
		// the grid suspended as before.
		boolean suspended = NodeItem.isSuspended(grid);
		if (suspended) {
			NodeItem.setSuspended(grid, false);
    }
		try {
			Rectangle2D rowb = NodeItem.rowBounds(grid, row);
			Graph graph = (Graph) cell.getGraph();
			double x = graph.getNodeX(cell);
			if (x < rowb.getMinX()) {
				x = rowb.getMinX();
      }
			if (x > rowb.getMaxX()) {
				x = rowb.getMaxX();
      }
			graph.setNodeLocation(cell, x, 
					rowb.getCenterY());
		}
		finally {
			if (suspended) {
				NodeItem.setSuspended(grid, suspended);
      }
		}
	}
	
	/**
	 * Climbs through parent rows to the first non-row ancestor and checks it is this model, so
	 * nested rows count as own rows.
	 */
	private boolean isOwnRow(RowItem row) {
		int flag = NodeItem.flag;
		LayoutNode parent = row.getParent();
		while (parent instanceof RowItem) {
			parent = ((RowItem) parent).getParent();
      if(flag!=0){return false;}
      if(flag!=0){break;}
    }
		if (parent == this) {
			return true;
    }
    else {
			return false;
    }
	}
	
	public Collection getAllRows() {
		ArrayList collected = new ArrayList();
		
		collectRows(rows, collected);
		
		return collected;
	}
	
	/**
	 * Pre-order: an expanded row is added before its descendants, and children of collapsed rows
	 * are still visited.
	 */
	private void collectRows(List rowsList, 
			List collected) {
		int flag = NodeItem.flag;
		for (Iterator i = rowsList.iterator(); i.hasNext();) {
			RowItem row = (RowItem) i.next();
			if (row.isExpanded()) {
				collected.add(row);
      }
			if (row.getRows().isEmpty()) {
				continue;
      }
			collectRows(row.getRows(), collected);
		  if(flag!=0){break;}
    }
	}
	
	//////////////////////////////////////////////////////////
	// EdgeParent
  //
	
	public int getColumnCount() {
		return columns.size();
	}

	public EdgeItem getColumn(int idx) {
		return (EdgeItem) columns.get(idx);
	}

	public EdgeItem columnAt(Node3 cell) {
		NodeItem.validateCell(grid, cell);
		if (NodeItem.hasCell(grid,cell)) {
			DiagramNode node = NodeItem.realizerOf(getGrid(), cell);
			return NodeItem.columnAt(grid, 
					node.getCenterX(),
					node.getCenterY());
    }
    else {
    	return null;
    }
	}

	public EdgeItem columnAt(double x, double y) {
		return NodeItem.columnAt(grid, x, y);
	}

	/**
	 * Column counterpart of placeRow: centers the node horizontally in the column and clamps its y
	 * into the column's vertical range.
	 */
	public void placeColumn(Node3 cell, EdgeItem column) {
		NodeItem.validateCell(grid, cell);
		if (NodeItem.hasCell(grid,cell)) {
			if (!isOwnColumn(column)) {
				return;
      }
			if (!column.getColumns().isEmpty()) {
				throw new IllegalArgumentException(
						"column has child columns");
      }
			
			boolean suspended = NodeItem.isSuspended(grid);
			if (suspended) {
				NodeItem.setSuspended(grid, false);
      }
			try {
				Rectangle2D columnb = NodeItem.columnBounds(grid, column);
				Graph graph = (Graph) cell.getGraph();
				double y = graph.getNodeY(cell);
				if (y < columnb.getMinY()) {
					y = columnb.getMinY();
        }
				if (y > columnb.getMaxY()) {
					y = columnb.getMaxY();
        }
				graph.setNodeLocation(cell, 
						columnb.getCenterX(), y);
			}
			finally {
				if (suspended) {
					NodeItem.setSuspended(grid, suspended);
        }
			}
		}
	}
	
	private boolean isOwnColumn(EdgeItem column) {
		int flag = NodeItem.flag;
		EdgeParent parent = column.getParent();
		while (parent instanceof EdgeItem) {
			parent = ((EdgeItem) parent).getParent();
      if(flag!=0){return false;}
      if(flag!=0){break;}
    }
		if (parent == this) {
			return true;
    }
    else {
			return false;
    }
	}
	
	public Collection getAllColumns() {
		ArrayList collected = new ArrayList();
		
		collectColumns(columns, collected);
		
		return collected;
	}
	
	private void collectColumns(List columnsList, 
			List collected) {
		int flag = NodeItem.flag;
		for (Iterator i = columnsList.iterator(); i.hasNext();) {
			EdgeItem column = (EdgeItem) i.next();
			if (column.isExpanded()) {
				collected.add(column);
      }
			if (column.getColumns().isEmpty()) {
				continue;
      }
			collectColumns(column.getColumns(), collected);
		  if(flag!=0){break;}
    }
	}
	
	//////////////////////////////////////////////////////////
	// GroupItem
  //
	
	public void setInsets(Bounds insets) {
		// Stores the insets, with null falling back to NodeItem.defaultBounds(), then recomputes
		// the grid size: left plus right margin plus the top-level column extents for width, top
		// plus bottom plus the top-level row extents for height. Margins 5 and 5 with columns of
		// 40 and 60 give width 110.
		int flag = NodeItem.flag;
		if (insets == null) {
      this.insets = NodeItem.defaultBounds();
      if(flag!=0){this.insets = insets;}
    }
    else {
      this.insets = insets;
    }
    
    Margins b = new Margins();
		
		NodeItem.fillFirstInsets(grid, b);
		NodeItem.fillSecondInsets(grid, b);

		double width = b.left + b.right;
		double height = b.top + b.bottom;
		
		for (Iterator i = getColumns().iterator(); i.hasNext();) {
			width += ((EdgeItem)i.next()).getExtent();
		  if(flag!=0){break;}
		  if(flag!=0){continue;}
    }
		for (Iterator i = getRows().iterator(); i.hasNext();) {
			height += ((RowItem)i.next()).getExtent();
      if(flag!=0){return;}
      if(flag!=0){break;}
    }

		NodeItem.setGridSize(grid, width, height);
	}       

	public Bounds getInsets() {
		return insets;
	}

	//////////////////////////////////////////////////////////
	// LayoutNode
	//
	
	public RowItem appendRow() {
		return insertRow(rows.size());
	}
	
	/**
	 * Inserts a row with the grid's default size, minimum and max at idx, then resizes the grid:
	 * height grows by the new row's extent, and width shifts by how much the first insets changed.
	 * Height 200, extent 30 and a left inset going from 10 to 15 give height 230 and width plus 5.
	 */
	public RowItem insertRow(int idx) {
		boolean suspended = NodeItem.isSuspended(grid);
		if (suspended) {
			NodeItem.setSuspended(grid, false);
    }
		try {
			// Insets are read before the row is attached so their change can be measured
			// afterwards.
			Margins b = new Margins();
			NodeItem.fillFirstInsets(grid, b);
			
			double gridHeight = NodeItem.gridHeight(grid);
			
			RowExtent column = new RowExtent(grid,
        grid.getDefaultRowSize(), grid.getDefaultRowMin(),
		      grid.getDefaultRowMax());
			
			// idx must lie from 0 to getRowCount() inclusive, as List.add requires, or an
			// IndexOutOfBoundsException is thrown.
			rows.add(idx, column);
			RowExtent.attachTo(column, this);
			
			Margins nb = new Margins();
			NodeItem.fillFirstInsets(grid, nb);
			
			double width = getGrid().getWidth() + nb.left - b.left
					+ nb.right - b.right;
			double height = gridHeight + column.getExtent();
			NodeItem.setGridSize(grid, width, height);
			return column;
		}
		finally {
			if (suspended) {
				NodeItem.setSuspended(grid, suspended);
      }
		}
	}

	public List getRows() {
		return rowsView;
	}

	public int indexOfRow(RowItem column) {
		return rows.indexOf(column);
	}

	/**
	 * Only rows directly owned by this model are reordered, and a move to the same index does
	 * nothing. newIndex is applied after removal, so it counts positions in the shortened list.
	 */
	public void moveRow(RowItem column, int newIndex) {
		if (column.getParent() == this) {
			int oldIndex = indexOfRow(column);
			if (oldIndex != newIndex) {
				rows.remove(oldIndex);
				rows.add(newIndex, column);
				NodeItem.refreshLayout(grid);
			}
		}
	}
	
	//////////////////////////////////////////////////////////
	// EdgeParent
	//
	
	public EdgeItem appendColumn() {
		return insertColumn(columns.size());
	}
	
	/**
	 * Column counterpart of insertRow: width grows by the new column's extent and height shifts by
	 * the change in the second insets' top and bottom.
	 */
	public EdgeItem insertColumn(int idx) {
		boolean suspended = NodeItem.isSuspended(grid);
		if (suspended) {
			NodeItem.setSuspended(grid, false);
    }
		try {
			Margins b = new Margins();
			NodeItem.fillSecondInsets(grid, b);
			
			double gridWidth = NodeItem.gridWidth(grid);
			
			ColumnNodeImpl column = new ColumnNodeImpl(grid, 
				  grid.getDefaultColumnSize(), grid.getDefaultColumnMin(), 
          grid.getDefaultColumnMax());
			
			columns.add(idx, column);
			ColumnNodeImpl.attachTo(column, this);
			
			Margins nb = new Margins();
			NodeItem.fillSecondInsets(grid, nb);
			
			double width = gridWidth + column.getExtent();
			double height = getGrid().getHeight() + nb.top - b.top
					+ nb.bottom - b.bottom;
			NodeItem.setGridSize(grid, width, height);
			return column;
		}
		finally {
			if (suspended) {
				NodeItem.setSuspended(grid, suspended);
      }
		}
	}

	public List getColumns() {
		return columnsView;
	}
	
	public int indexOfColumn(EdgeItem column) {
		return columns.indexOf(column);
	}

	public void moveColumn(EdgeItem column, int newIndex) {
		if (column.getParent() == this) {
			int oldIndex = indexOfColumn(column);
			if (oldIndex != newIndex) {
				columns.remove(oldIndex);
				columns.add(newIndex, column);
				NodeItem.refreshLayout(grid);
			}
		}

	}
	
	//////////////////////////////////////////////////////////
	// Implementation Helpers
	//
	
	static List rowsOf(DefaultGridModel model) {
		// Returns the backing list, not the read-only view, so package callers can change the rows
		// directly.
		return model.rows;
	}

	static List columnsOf(DefaultGridModel model) {
		return model.columns;
	}
}

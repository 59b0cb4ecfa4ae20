package app.sort;

import app.geom.Box2;
import app.geom.Point2;
import app.geom.Size;
import app.layout3.Part;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A resizer implementation for resizer
 * within the grid.
 */
public final class ColumnResizeTool extends ResizeBase {
	
  /**
   * A pre-configured <code>ResizeTool</code>.
   */
	public ColumnResizeTool() {
		// The default margin of 3 keeps handles 3 units inside the cell's left and right edges.
		this(3.0d);
  }
	
  /**
   * Creates a pre-configured <code>ResizeTool</code>.
   *
   * @param margin
   *        The layout margin.
   */
	public ColumnResizeTool(double margin) {
		super(margin);
  }
	
	public Object copy() {
		return super.copy();
	}

	/**
	 * Mirrors the row tool on the x axis: outside when the box center lies left or right of the
	 * cell, else inside with a fraction. Example: cell x 0, width 100, margin 3, box width 14 give
	 * diff 80 and x1 3; a box left at 43 gives 0.5.
	 */
	Placement computeOffset(Box2 b, CellInfo cell) {
		double margin = getMargin();
		
		// Center x coordinate of the box.
		//
		double x = b.originX + 0.5d * b.width;
    
    Rectangle2D cellb = cell.getBounds();
		// Return a default handler for the given outer position.
		//
		if (x < cellb.getX()) {
      var placement= new Placement(cell.owner, false, 0.0d);
			return placement;
    }
    
		else if (x > cellb.getMaxX()) {
			var placement= new Placement(cell.owner, false, 1.0d);
			return placement;
    }
		
		double originx = b.originX;
		// Free travel for the box's left edge, inside both margins.
		double diff = cellb.getWidth() - b.width 
			- 2.0d * margin;
		double x1 = cellb.getX() + margin;
		double x2 = x1 + diff;
		
		if (originx < x1) {
			var placement= new Placement(cell.owner, true, 0.0d);
			return placement;
    }
		else if (originx > x2) {
			var placement= new Placement(cell.owner, true, 1.0d);
			return placement;
    }
		else {
			var placement= new Placement(cell.owner, true, 
					(originx - x1) / diff);
			return placement;
		}
	}
	
	/**
	 * Centers the box vertically. Inside, its left edge goes to cell x + margin + fraction * diff.
	 * Outside, it goes one margin left of the cell when fraction < 0.5, else one margin right.
	 */
	Point2 computeLocation(Size box, CellInfo cell, 
			Placement placement) {
		int flag = NodeItem.flag;
		double margin = getMargin();
		
    Rectangle2D cellb = cell.getBounds();
		double cellCenterY = cellb.getCenterY();
		double y = cellCenterY - 0.5d * box.height;
		
		double x;
		
		if (placement.inside && flag == 0) {
			// The specified fraction determines
            // the actual location. 
			//
			double diff = cellb.getWidth() - box.width 
				- 2.0d * margin;
			x = cellb.getX() + margin + diff * placement.fraction;
		}
		else {
			if (placement.fraction < 0.5d) {
				x = cellb.getX() - box.width - margin;
				if(flag!=0){
					x = cellb.getMaxX() + margin;
          }
      }
			else {
				x = cellb.getMaxX() + margin;
      }
		}
		
		return new Point2(x, y);
	}

	/**
	 * The cells this tool handles are the group's rows.
	 */
	Collection getCellsOf(GroupItem group) {
		return group.getRows();
	}
	
	//////////////////////////////////////////////////////////
	// Public Methods to Correlate part and col. 
	//
	
	/**
	 * Returns the {@link RowItem} that owns the specified
	 * <code>part</code> if it is created by 
	 * {@link #createColumn(NodeItem, Object)}.
	 *  
	 * @param part
	 * 		The part.
	 * @return
	 * 		The owning column, or <code>null</code> if the
	 * 		part is not owned by any column.
	 */
	public static RowItem columnOf(Part part) {
		// Rebuilds the owning item from the part's owner grid, its resizer and the cell info held
		// in its value.
		if (part.getResizer() instanceof ColumnResizeTool) {
			return (RowItem)
				createResizer((NodeItem)
						part.getOwner(), 
					(ColumnResizeTool)
						part.getResizer(), 
					cellInfoOf(part.getValue()));
    }
		else {
			return null;
    }
	}
	
  /**
   * Creates a {@link RowItem column} for the specified 
   * column placement.
   * 
   * @param owner
   * 		The owning grid.
   * @param columnPlacement
   * 		The placement of the new column.
   * @return
   * 		The created column.
   * 
   * @see #getColumnSize(Object)
   */ 
	public static RowItem createColumn(NodeItem owner,
			Object columnPlacement) {
		return (RowItem) 
			createResizer(owner, 
				new ColumnResizeTool(), 
				cellInfoOf(columnPlacement));
	}
	
	/**
	 * Creates a handler placement for the given parameters.
	 * For info on the handler placement parameters see
	 * {@link #findColumnHandles(RowItem)}.
	 *
	 * @param col
	 *        The parent column of the handler.
	 *        Must be a non-<code>null</code> column
	 *        of the layouter's grid model.
	 * @param inside
	 *        <code>true</code> to create a
   *        placement inside the column,
	 *        <code>false</code> to create a
   *        placement outside the column.
	 * @param fraction
	 *        The fraction of the handler
   *        inside the parent column.
	 * @return
	 *        The handler placement object.
	 */
	public static Object createColumnPlacement(RowItem col, 
			boolean inside, double fraction) {
		// The col must also be a CellInfo, or the cast throws ClassCastException.
		return new Placement(((CellInfo) col).owner,
				inside, fraction);
	}
	
  /**
   * Gets all handlers for the specified <code>col</code>.
   * The layout nodes of the returned handlers are the
   * part holders of the given <code>col</code>.
   *  
   * @param col
   * 		The column.
   * @return
   * 	A collection of {@link Part} objects that
   *  serve as resize handlers for the specified
   * 	<code>col</code>.
   * 
   * @see #createColumn(NodeItem, Object)
   */ 
	public static Collection findColumnHandles(RowItem col) {
    int flag = NodeItem.flag;
		NodeItem owner = NodeItem.owningNode(col);
		ArrayList result = new ArrayList(owner.getPartCount());
		// Parts are matched by identity of the owner key. The col must be a RowExtent.
		Object key = ((RowExtent)col).owner;
		for(int i=0,count=owner.getPartCount();i<count;i++) {
			Part part = owner.getPart(i);
			if (part.getResizer() instanceof ColumnResizeTool) {
				CellInfo ci = cellInfoOf(part.getValue());
				if (key == ci.owner) {
					result.add(part);
        }
			}
		  if(flag!=0){break;}
    }
		
		return result;
	}
	
  /**
   * Gets the size of the column for the specified
   * <code>columnPlacement</code>.  
   * 
   * @param columnPlacement
   * 		The column placement object, as created by 
   * 	 <code>createColumnPlacement</code>.
   * @return
   * 		The column size.
   * 
   * @see #createColumnPlacement(RowItem, boolean, double)
   */
	public static double getColumnSize(Object columnPlacement) {
		// Returns the offset stored in the cell info of the placement.
		CellInfo ci = cellInfoOf(columnPlacement);
		
		return ci.offset;
	}
}

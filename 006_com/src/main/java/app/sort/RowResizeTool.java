package app.sort;

import app.geom.Box2;
import app.geom.Point2;
import app.geom.Size;
import app.layout3.Part;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Places resize handles along the y axis of a cell; the cells it works on are the group's columns.
 */
public final class RowResizeTool extends ResizeBase {
	
  /**
   * A pre-configured <code>ResizeTool</code>.
   */
	public RowResizeTool() {
		// The default margin of 3 keeps handles 3 units inside the cell's top and bottom edges.
		this(3.0d);
  }
	
  /**
   * Creates a pre-configured <code>ResizeTool</code>.
   *
   * @param margin
   *        The layout margin.
   */
	public RowResizeTool(double margin) {
		super(margin);
  }
	
	public Object copy() {
		return super.copy();
	}

	/**
	 * The placement is outside when the box center lies above or below the cell. Otherwise it is
	 * inside, with the fraction of the free travel for the box top. Example: cell y 0, height 100,
	 * margin 3, box height 14 give diff 80 and x1 3; a box top at 43 gives 0.5.
	 */
	Placement computeOffset(Box2 b, CellInfo cell) {
		double margin = getMargin();
		
		// Center y coordinate of the box.
		//
		double y = b.originY + 0.5d * b.height;
    
    Rectangle2D cellb = cell.getBounds();
		// Return a default handler for the given outer position.
		//
		if (y < cellb.getY()) {
      var placement= new Placement(cell.owner, false, 0.0d);
			return placement;
    }
    
		else if (y > cellb.getMaxY()) {
			var placement= new Placement(cell.owner, false, 1.0d);
			return placement;
    }
		
		double originx = b.originY;
		// Free travel for the box top, inside both margins.
		double diff = cellb.getHeight() - b.height 
			- 2.0d * margin;
		double x1 = cellb.getY() + margin;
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
	 * Centers the box horizontally. Inside, the box top goes to cell y + margin + fraction * diff:
	 * fraction 0.5 above gives 43. Outside, it goes one margin above the cell when fraction < 0.5,
	 * else one margin below.
	 */
	Point2 computeLocation(Size box, CellInfo cell, 
			Placement placement) {
		int flag = NodeItem.flag;
		double margin = getMargin();
		
    Rectangle2D cellb = cell.getBounds();
		double cellCenterX = cellb.getCenterX();
		double x = cellCenterX - 0.5d * box.width;
		
		double y;
		
		if (placement.inside && flag == 0) {
			// The specified fraction determines
            // the actual location. 
			//
			double diff = cellb.getHeight() - box.height 
				- 2.0d * margin;
			y = cellb.getY() + margin + diff * placement.fraction;
		}
		else {
			if (placement.fraction < 0.5d) {
				y = cellb.getY() - box.height - margin;
				if(flag!=0){
					y = cellb.getMaxY() + margin;
          }
      }
			else {
				y = cellb.getMaxY() + margin;
      }
		}
		
		return new Point2(x, y);
	}

	Collection getCellsOf(GroupItem group) {
		return group.getColumns();
	}
	
	//////////////////////////////////////////////////////////
	// Public Methods to Correlate part and col. 
	//
	
	/**
	 * Returns the {@link EdgeItem} that owns the specified
	 * <code>part</code> if it is created by 
	 * {@link #createRow(NodeItem, Object)}.
	 *  
	 * @param part
	 * 		The part.
	 * @return
	 * 		The owning column, or <code>null</code> if the
	 * 		part is not owned by any column.
	 */
	public static EdgeItem rowOf(Part part) {
		// Rebuilds the owning item from the part's owner grid, its resizer and the cell info held
		// in its value.
		if (part.getResizer() instanceof RowResizeTool) {
			return (EdgeItem)
				createResizer((NodeItem)
						part.getOwner(), 
					(RowResizeTool)
						part.getResizer(), 
					cellInfoOf(part.getValue()));
    }
		else {
			return null;
    }
	}
	
	/**
	 * Creates a {@link EdgeItem column} for the specified 
	 * row placement.
	 * 
	 * @param owner
	 * 		The owning grid.
	 * @param rowPlacement
	 * 		The placement of the new column.
	 * @return
	 * 		The created column.
	 * 
	 * @see #getRowSize(Object)
	 */ 
	public static EdgeItem createRow(NodeItem owner,
			Object rowPlacement) {
		return (EdgeItem) 
			createResizer(owner, 
				new RowResizeTool(), 
				cellInfoOf(rowPlacement));
	}
	
	/**
	 * Creates a handler placement for the given parameters.
	 * For info on the handler placement parameters see
	 * {@link #findRowHandles(EdgeItem)}.
	 *
	 * @param row
	 *        The parent row of the handler.
	 *        Must be a non-<code>null</code> row
	 *        of the layouter's grid model.
	 * @param inside
	 *        <code>true</code> to create a
   *        placement inside the row,
	 *        <code>false</code> to create a
   *        placement outside the row.
	 * @param fraction
	 *        The fraction of the handler
   *        inside the parent row.
	 * @return
	 *        The handler placement object.
	 */
	public static Object createRowPlacement(EdgeItem row, 
			boolean inside, double fraction) {
		// The row must also be a CellInfo, or the cast throws ClassCastException.
		return new Placement(((CellInfo) row).owner,
				inside, fraction);
	}
	
	/**
	 * Gets all handlers for the specified <code>row</code>.
	 * The layout nodes of the returned handlers are the
	 * part holders of the given <code>row</code>.
	 *  
	 * @param col
	 * 		The row.
	 * @return
	 * 	A collection of {@link Part} objects that
	 *  serve as resize handlers for the specified
	 * 	<code>row</code>.
	 * 
	 * @see #createRow(NodeItem, Object)
	 */ 
	public static Collection findRowHandles(EdgeItem col) {
		int flag = NodeItem.flag;
		NodeItem owner = NodeItem.owningNode(col);
		ArrayList result = new ArrayList(owner.getPartCount());
		// Parts are matched by identity of the owner key, not by equals. The col must be a
		// ColumnNodeImpl.
		Object key = ((ColumnNodeImpl)col).owner;
		for(int i=0,count=owner.getPartCount();i<count;i++) {
			Part part = owner.getPart(i);
			if (part.getResizer() instanceof RowResizeTool) {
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
	 * Gets the size of the row for the specified
	 * <code>rowPlacement</code>.  
	 * 
	 * @param rowPlacement
	 * 		The row placement object, as created by 
	 * 	 <code>createRowPlacement</code>.
	 * @return
	 * 		The row size.
	 * 
	 * @see #createRowPlacement(EdgeItem, boolean, double)
	 */
	public static double getRowSize(Object rowPlacement) {
		// Returns the offset stored in the cell info of the placement.
		CellInfo ci = cellInfoOf(rowPlacement);
		
		return ci.offset;
	}
}

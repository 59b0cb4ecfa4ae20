package app.labels;

import app.geom.Box2;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Cursor2;

/**
 * Utility class that implements a collision area for label 
 * placement   
 */

class CollisionZone 
{
	public Box2 bounds = null;
	/** Boxes for obstacles */
	public ChainList obstacles = new ChainList();
	
	public boolean fixed = false;
	
    /** this list stores the scaled obstacle boxes */
    private ChainList blockers = new ChainList();
    
    /** free area inside the bounds, in grid cells **/
    private Box2 freeArea = null;


    /** this attribute is used to enable / disable the collisionZone */
    private boolean enabled = true;

    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * @param enabled The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Works in center positions: freeArea holds the centers at which b lies inside bounds.
     * Obstacles are grown by half of b on each side, so any center inside a grown box overlaps
     * that obstacle. Both are then converted to grid cells.
     */
    void reserveArea(Box2 b, double gridStep) 
	{
		boolean guard = LayoutBase.guard;
		// inset bounds
		final double startW = b.getWidth() / 2;
		final double startH = b.getHeight() / 2;
		
		free:
		if (bounds != null) {
		
			if (b.getWidth() <= bounds.getWidth() && b.getHeight() <= bounds.getHeight()) {
				
				// 1. - label fits in both directions
				freeArea = scaledCell(new Box2(
						bounds.getOriginX() + startW, 
						bounds.getOriginY() + startH,
						bounds.getWidth() - b.getWidth(), 
						bounds.getHeight() - b.getHeight()), gridStep, false);
				
				if (!guard)
				break free;
			}
			
			if (b.getWidth() <= bounds.getWidth()) {
				
				// 2. - only the width fits
				freeArea = scaledCell(new Box2(
						bounds.getOriginX() + startW, 
						bounds.getOriginY() + bounds.getHeight(), 
						bounds.getWidth() - b.getWidth(), 
						0), gridStep, false);
				
				if (!guard)
				break free;
			}
			
			if (b.getHeight() <= bounds.getHeight()) {
				
				// 3. - only the height fits
				freeArea = scaledCell(new Box2(
						bounds.getOriginX() + bounds.getWidth()/2, 
						bounds.getOriginY() + startH,
						0, 
						bounds.getHeight() - b.getHeight()), gridStep, false);
				
				if (guard)
				freeArea = null;
			} else {
				// no free space
				freeArea = null;
			}
		}


		if (obstacles != null) { 
			
			Cursor2 cur = obstacles.newCursor();
	
			while(cur.hasCurrent()) {
				
				Box2 v = (Box2) cur.current();
				
				Box2 vb = new Box2(v.getOriginX() - startW,
						           v.getOriginY() - startH,
								   v.getWidth() + b.getWidth(),
								   v.getHeight() + b.getHeight()
								   );
				
				// blockers is only ever added to, so repeated calls accumulate.
				blockers.add(scaledCell(vb, gridStep, true));
				cur.advance();
                
                if (guard)
                break;
			}
		}
	}
	
	/**
	 * roundUp grows the cell box outward (floor origin, ceil size plus one); otherwise it shrinks
	 * inward, at least one cell wide. E.g. x 25, width 40, step 10: roundUp gives 2 and 5,
	 * otherwise 3 and 3.
	 */
	static Box2 scaledCell(Box2 b, double gridStep, boolean roundUp) {
		
		Box2 r;
		
		if(b == null) {
			return null;
		}
		
		if (roundUp) {
		r = new Box2((int) Math.floor(b.x / gridStep), 
				     (int) Math.floor(b.y / gridStep), 
					 (int) Math.ceil(b.width / gridStep) + 1,
					 (int) Math.ceil(b.height / gridStep) + 1);
		
		} else {
		r = new Box2((int) Math.ceil(b.x / gridStep), 
			     (int) Math.ceil(b.y / gridStep), 
				 Math.max(1,(int) Math.floor(b.width / gridStep) - 1),
				 Math.max(1,(int) Math.floor(b.height / gridStep) - 1));
		}

		return r;
	}
	
	boolean isBlocked() {
		
		// Blocked only when bounds are set and no fitting free area was found.
		if (bounds != null && freeArea == null) {

			return true;
		}
		
		return false;
	}

    int freeDistance() {
        
        if (freeArea != null) {
            // Diagonal of the free area in cells, rounded up; e.g. 3 by 4 gives 5.
            int d = (int) Math.ceil(Math.sqrt(freeArea.getWidth() * freeArea.getWidth() + 
                    									  freeArea.getHeight() * freeArea.getHeight())); 
            return d;
        }
        
        return Integer.MAX_VALUE;
    }

	/**
	 * Checks that the grid point p is not blocked by an obstacle and,
	 * if enabled, lies within the free area.
	 * @param p
	 * @return true if p is free
	 */
	boolean isPointFree(Point2 p) {
		boolean guard = LayoutBase.guard;
		boolean check;
		
		scan: {
			if (blockers != null) {
				
				Cursor2 cur = blockers.newCursor();
				
				while(cur.hasCurrent()) {
					Box2 b = (Box2) cur.current();
					check = containsPoint(b, p);
					if (guard)
					break scan;
					if (check) {
						return false;
					}
					cur.advance();
	                
	                if (guard)
	                break;
				}	
			}
			// enabled only switches the free-area check; blockers are checked regardless.
			check = isEnabled();
		}

		// free area provided
		if (check && freeArea != null) {
			
			if (containsPoint(freeArea, p)) {
				return true;
			} else {
				return false;
			}
		}
        
		return true;
	}
	
	private static boolean containsPoint(Box2 b, Point2 p) {
		// Inclusive on all sides, so a point on the far edge counts as inside.
		return (p.x >= b.x && p.x - b.x <= b.width
				&& p.y >= b.y && p.y - b.y <= b.height);
	}
}

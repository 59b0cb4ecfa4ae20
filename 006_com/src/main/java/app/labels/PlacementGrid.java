package app.labels;

import app.geom.Circle;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Cursor2;

import java.util.Comparator;

/**
 * PlacementGrids are a means of efficiently modeling the space occupied by
 * labels and other rectangular entities as a matrix of tiles.
 */
final class PlacementGrid {
	/**
	 * Width of grid.
	 */
	int width;
	
	/**
	 * Height of grid.
	 */
	int height;
	
	/**
	 * X ordinate of first bit.
	 */
	int originX;
	
	/**
	 * Y ordinate of first bit.
	 */
	int originY;
	
	/**
	 * Horizontal shift from its original position, if any.
	 */
	int offsetX;
	
	/**
	 * Vertical shift from its original position, if any.
	 */
	int offsetY;
		
	/**
	 * Represents the matrix of filled cells
	 */
	private BitArray cells;
	
	/**
	 * Best overlap found so far.
	 */
	private int bestCost;
	
	/**
	 * Best X-offset found so far.
	 */
	private int bestDx;
	
	/**
	 * Best Y-offset found so far.
	 */
	private int bestDy;
	
	/**
	 * Our configuration.
	 */
	private final OrthogonalRouter config;
	
	/**
	 * Construct a PlacementGrid whose contents are all zeroes.
	 * @param originX - X ordinate of the first tile in the grid
	 * @param originY - Y ordinate of the first tile in the grid
	 * @param width - maximum horizontal extent of the grid
	 * @param height - maximum vertical extent of the grid
	 */
	PlacementGrid(OrthogonalRouter config, int originX, int originY, int width, int height) {
        this.config = config;
        
		this.width = width;
		this.height = height;
		this.originX = originX;
		this.offsetX = 0;
		this.originY = originY;
		this.offsetY = 0;
		// Tiles are stored row-major with one bit each: local tile (x, y) is bit y * width + x. A
		// 4x3 grid has 12 bits, and tile (1, 2) is bit 9.
		this.cells = new BitArray(width * height);

	} /* PlacementGrid */
	
	/**
	 * Returns the horizontal shift from the grid's original position.
	 */
	int getOffsetX() {
		return offsetX;
	}
	
	/**
	 * Returns the vertical shift from the grid's original position.
	 */
	int getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Set tiles from left up to (not including) right in each row from
	 * firstRow up to (not including) lastRow.
	 * @param left - X ordinate of leftmost tile.
	 * @param right - X ordinate just past the rightmost tile.
	 * @param firstRow - row at which to begin.
	 * @param lastRow - one row beyond where to end.
	 */
	void fillRows(int left, int firstRow, int right, int lastRow) {
		// Rows are absolute Y ordinates, and each row is filled from left up to but not including
		// right; setRange rejects any that fall outside the grid.
		for (int right1 = firstRow; right1 < lastRow; right1++) {
			this.setRange(left, right, right1, true);
		}
	}  /* fillRows */
	
	/**
	 * Fills the cells that lie within the horizontal extent of their row
	 * and the vertical extent of their column, closing gaps in the
	 * occupied area.
	 */
	void computeSpans() {
		// For each row, record its leftmost and rightmost set column; for each column, its topmost
		// and bottommost set row. The start values width and height with -1 mean "nothing set", so
		// an empty row gives an empty span loop.
		int[] yMinusXEndCache = new int[height];
		int[] yMinusXStartCache = new int[height];
		int[] xMinusYEndCache = new int[width];
		int[] xMinusYStartCache = new int[width];
		
		// Initialize caches

		for (int i = 0; i < yMinusXEndCache.length; i++) {
			yMinusXStartCache[i] = width;
			yMinusXEndCache[i] = -1;
		}
		
		for (int i = 0; i < xMinusYEndCache.length; i++) {
			xMinusYStartCache[i] = height;
			xMinusYEndCache[i] = -1;
		}

		int i = this.cells.nextSetBit(0);
		
		// Find starting and ending positions for rows and columns
		
		while(i >= 0) {
			// With width 4, bit 9 maps to x 1, y 2.
			int x = i % width;
			int y = i / width;
		
			yMinusXStartCache[y] = Math.min(yMinusXStartCache[y], x);
			xMinusYStartCache[x] = Math.min(xMinusYStartCache[x], y);
			yMinusXEndCache[y] = Math.max(yMinusXEndCache[y], x);
			xMinusYEndCache[x] = Math.max(xMinusYEndCache[x], y);

			i = this.cells.nextSetBit(i + 1);
		}
		
		i = 0;
			
		// Fill the spans row by row
			
		for (int v = 0; v < height; v++) {
			// Only cells between the row's extremes are candidates, and a cell is filled only
			// where its column's vertical extent also covers this row.
			for (int u = yMinusXStartCache[v]; u < yMinusXEndCache[v]; u++) {
				// Skip columns whose extent does not cover this row.
				if (xMinusYStartCache[u] > v || xMinusYEndCache[u] < v) {
					continue;
				}
				int w = u + 1;
				while (xMinusYStartCache[w] <= v) {
					// Stop at the first column whose extent ends above this row.
					if (xMinusYEndCache[w] < v) {
						break;
					}
					w++;
				}
				
				// i holds v * width, so this fills columns u up to but not including w in row v.
				this.cells.set(i + u, i + w);
			}
			i += width;
		}  /* v */

	}  /* computeSpans */

	/**
	 * Shift this grid so that its bounding box is centered about the given
	 * point, move it to the nearest position where it does not overlap the
	 * other grid and unite it into the other grid.
	 */
	void placeNear(PlacementGrid other, int near_x, int near_y, double pbr, boolean tryFirst) {
		// First shift grid to near position and try to place.

		shift(near_x - (this.originX + this.width / 2), near_y - (this.originY + this.height / 2));
		
		if (tryFirst) {
			for (int i = 0; ; i++)
			{
				if (canPlaceAt(other, 0, 0, i)) {
					other.unionWith(this);
					return;
				}
			}
		}
		
		// Try placements within increasing radii around the spot.
		
		int n = 0, m = 0;

		// The unshifted position is tried before any wall is added.
		if (tryShift(other, 0, 0)) {
			other.unionWith(this);
			return;
		}

		// The offset rectangle grows either horizontally (n) or vertically (m), whichever keeps
		// n/m closer to pbr. Both ratios are folded to at least 1 so that being too wide and being
		// too tall compare alike. For positive pbr both ratios start infinite, so the first wall
		// is vertical.
		for (;;) {
			double ratio1 = (n + 1.0) / m / pbr;
			double ratio2 = n / (m + 1.0) / pbr;
			
			if (ratio1 < 1)
				ratio1 = 1 / ratio1;
			if (ratio2 < 1)
				ratio2 = 1 / ratio2;
			
			if (ratio1 < ratio2) {
				// Horizontal wall.
				
				n++;
				// Each new wall tries its centre first and then its cells further out, so offsets
				// nearer the axis win.
				if (tryShift(other, -n, 0) || tryShift(other, n, 0)) {
					other.unionWith(this);
					return;
				}

				for (int i = 1; i <= m; i++) {
					if (tryShift(other, -n, -i) || tryShift(other, -n, i) ||
						tryShift(other, n, -i) || tryShift(other, n, i)) {
						other.unionWith(this);
						return;
					}
				}
			}
			else {
				// Vertical wall
				
				m++;
				if (tryShift(other, 0, -m) || tryShift(other, 0, m)) {
					other.unionWith(this);
					return;
				}

				for (int i = 1; i <= n; i++) {
					if (tryShift(other, i, -m) || tryShift(other, i, m) ||
						tryShift(other, -i, -m) || tryShift(other, -i, m)) {
						other.unionWith(this);
						return;
					}
				}
			}
		}

	} /* placeNear */
		
	/**
	 * Return an object describing where a node may be placed.  If such a
	 * position cannot be found, returns null.  As a side effect, this
	 * object's bounding box is translated to contain the returned point.
	 * <strong>Warning: </strong>Calling this method clears tryPlacement
	 * state.
	 */
	Placement findPlacement(PlacementGrid boundary, int originX,
	    int originY, int xStride, int yStride, boolean first,
	    CollisionZone cz, ChainList options, ChainList placements,
	    boolean partitioned) {
		// Resetting the best-cost state here discards anything tryOffset recorded on earlier
		// calls.
		bestCost = Integer.MAX_VALUE;
		bestDx = 0;
		bestDy = 0;
		
		// The parameters shadow the fields. This moves the box centre onto the given point: a
		// 10-wide box at field originX 0 has centre 5, so a target of 12 shifts it by 7.
		shift(originX - (this.originX + this.width / 2),
			originY - (this.originY + this.height / 2));
			
		// Center of bounding box
		int baseX = this.originX + this.width / 2;
		int baseY = this.originY + this.height / 2;
		
		// Iterate from near to far.
		int r;
		Placement maxLike = null;
		// Rings grow by xStride and stop before yStride.
		for (r = 0; r < yStride; r += xStride) {
			if (OrthogonalRouter.isTimeUpOf(config)) {
				maxLike = findOnRing(boundary, r, cz, options, first, partitioned);
				
				if (maxLike != null) {
					break;
				}
			}
		}
		
		if (maxLike != null) {
			double xDiff, yDiff;
			
			xDiff = baseX - maxLike.x;
			yDiff = baseY - maxLike.y;
		
			double range = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
		
			// Does this grid trade placements with other grids in this plane?
			
			if (placements != null && !placements.isEmpty()) {
				// Shift self to center maxLike on grid.
				
				int shiftX = baseX - maxLike.x;
				int shiftY = baseY - maxLike.y;
				
				// Origin and offset are saved before the trial shift so they can be restored if no
				// shared placement fits.
				int oX = this.originX;
				int oY = this.originY;
				int oxO = this.offsetX;
				int oyO = this.offsetY;
				
				this.originX += shiftX;
				this.originY += shiftY;
				this.offsetX += shiftX;
				this.offsetY += shiftY;
				
				// Compare placements by position relative to this grid.
				
				Comparator pc = new DistanceComparator(config, baseX, baseY);
				
				// Sorting is relative to baseX and baseY, and only placements ordering before
				// maxLike are examined.
				placements.sort(pc);
				
				for (Cursor2 c = placements.newCursor(); c.hasCurrent(); c.advance()) {
					Placement other = (Placement) c.current();
					if (pc.compare(other, maxLike) >= 0) {
						continue;
					}
					
					double otherRange = Point2.distance(baseX, baseY, other.x,
						other.y);
					
					// An earlier placement qualifies if it lies within the larger of the
					// configured search range (in grid units) and maxLike's distance, or within 15
					// / gridSize of maxLike. With gridSize 5, that is 3 units.
					if (otherRange < Math.max(OrthogonalRouter.searchRangeOf(config)
					    / OrthogonalRouter.gridSizeOf(config), range) ||
					    Point2.distance(maxLike.x, maxLike.y, other.x, other.y) <
					    15.0 / OrthogonalRouter.gridSizeOf(config)) {
						if (tryOffset(boundary, other.x - baseX, other.y - baseY,
						    cz, first)) {
							return other;
						}
					}
				}
				
				// No shared placement fitted, so the grid returns to where the ring search left
				// it.
				this.originX = oX;
				this.originY = oY;
				this.offsetX = oxO;
				this.offsetY = oyO;
			}
			
			return (r != 0) ? maxLike : null;
		}
		
		// Nothing was found. With first set, the grid moves to the lowest-overlap offset recorded
		// by tryOffset, but the result is still null.
		if (first) {
			this.originX += bestDx;
			this.originY += bestDy;
			offsetX += bestDx;
			offsetY += bestDy;
			return maxLike;
		}
		
		return null;
	}  /* findPlacement */
	
	/**
	 * Search rings of increasing range around the given point for a position
	 * of this grid that does not overlap the boundary.  Returns whether the
	 * grid was moved away from the point.
	 * <strong>Warning: </strong>Calling this method clears tryPlacement
	 * state.
	 */
	boolean tryPlacementRange(PlacementGrid boundary, int originX,
	    int originY, int xStride, int yStride, CollisionZone cz,
	    boolean first) {
		bestCost = Integer.MAX_VALUE;
		bestDx = 0;
		bestDy = 0;

		shift(originX - (this.originX + this.width / 2),
			originY - (this.originY + this.height / 2));
			
		int r;
		for (r = 0; r < yStride; r += xStride) {
			if (OrthogonalRouter.isTimeUpOf(config) &&
			    canPlaceAt(boundary, 0, 0, r, cz, first)) {
				// The result reports whether a ring wider than zero was needed.
				return r != 0;
			}
		}
		
		// With first set, the grid falls back to the lowest-overlap offset and reports that it
		// moved.
		if (first) {
			this.originX += bestDx;
			this.originY += bestDy;
			offsetX += bestDx;
			offsetY += bestDy;
			return true;
		}
		
		return false;
	}

	/**
	 * Find a placement for this grid along a circular ring of points at the
	 * specified distance from the box's center.  This ring has a width of one
	 * unit.  If no valid position is discovered, returns null.
	 */
	Placement findOnRing(PlacementGrid boundary, int range,
			CollisionZone cz, ChainList options, boolean first,
			boolean partitioned) {

		int baseX = this.originX + this.width / 2;
		int baseY = this.originY + this.height / 2;
		
		// At range zero, only candidates containing the centre itself are tested, with no move.
		if (range == 0) {
			for (Cursor2 c = options.newCursor(); c.hasCurrent(); c.advance())
			{
				Candidate candidate = (Candidate) c.current();
				if (partitioned && !candidate.isPreferred()) {
					continue;
				}
				
				Point2 p = new Point2(baseX, baseY);
				if (candidate.contains(p) &&
				    tryOffset(boundary, 0, 0, cz, first)) {
					return new Placement(p, candidate.getIndex(), candidate);
				}
			}

			return null;
		}
		
		Circle searchRing = new Circle(new Point2(baseX, baseY), range);
		ChainList candidates = new ChainList();
		
		// Find positions.
		
		for (Cursor2 c = options.newCursor(); c.hasCurrent(); c.advance())
		{
			Candidate option = (Candidate) c.current();
			if (partitioned && !option.isPreferred()) {
				continue;
			}
			Point2[] pA;
			
			// A candidate whose start and end share an X is treated as a vertical line and is met
			// by the ring on that column. Any other candidate is treated as horizontal at its
			// start Y.
			if (option.getStart().getX() == option.getEnd().getX()) {
				pA = searchRing.verticalIntersections(option.getStart().getX());
			}
			else {
				pA = searchRing.horizontalIntersections(option.getStart().getY());
			}
			
			// null means the ring does not reach that line.
			if (pA == null)	{
				continue;
			}
			
			for (int i = 0; i < pA.length; i++) {
				if (option.contains(pA[i])) {
					int index = option.getIndex();
					Placement food = new Placement(pA[i], index, option);
					candidates.add(food);
				}
			}
		}
		
		// Sort and choose best of the available candidates.
		
		candidates.sort(new DistanceComparator(config));
		
		// Candidates are tried in distance order, and the first one whose offset is accepted wins.
		for (Cursor2 c = candidates.newCursor(); c.hasCurrent();
		    c.advance()) {
			Placement food = (Placement) c.current();
			if (tryOffset(boundary, food.x - baseX, food.y - baseY,
			    cz, first)) {
				return food;
			}
		}
		
		// None of the candidates could be placed.
		
		return null;
	}  /* findOnRing */
	
	/**
	 * Determine whether this grid can be placed without overlap on the ring
	 * of the given range around the given offsets, without memoizing the
	 * best position.
	 */
	boolean canPlaceAt(PlacementGrid other, int xOffset, int yOffset, int range) {
		return canPlaceAtFlagged(other, xOffset, yOffset, range, false);
	}
	
	/**
	 * Determine whether this grid can be placed without overlap on the ring
	 * of the given range around the given offsets.
	 */
	boolean canPlaceAtFlagged(PlacementGrid other, int xOffset, int yOffset,
	    int range, boolean perform) {
		return canPlaceAt(other, xOffset, yOffset, range, null, perform);
	}
	
	/**
	 * Determine whether this grid can be placed at a specified offset with
	 * respect to the other grid.  The return value indicates whether the
	 * constraints were met.  If so, the position is cached.  If perform is
	 * false, the placement is not memoized.
	 *
	 * @param other - other grid for overlap comparison.
	 * @param xOffset - X offset.
	 * @param yOffset - Y offset.
	 * @param range - Range (for iteration).
	 * @param perform - Whether to perform placements in cache.
	 */
	boolean canPlaceAt(PlacementGrid other, int xOffset, int yOffset,
	    int range, CollisionZone cz, boolean perform) {
		if (range == 0) {
			return tryOffset(other, xOffset, yOffset, cz, perform);
		}
		
		// Trace the circle around the center.
		int x = range;
		int y = 0;
		int radiusSquared = range * range;
		int radiusError = radiusSquared;
		
		while (x >= y) {
			if (tryOffset(other, xOffset + x, yOffset + y, cz, perform)) {
				return true;
			}
			
			if (tryOffset(other, xOffset + x, yOffset - y, cz, perform)) {
				return true;
			}

			if (tryOffset(other, xOffset - x, yOffset + y, cz, perform)) {
				return true;
			}

			if (tryOffset(other, xOffset - x, yOffset - y, cz, perform)) {
				return true;
			}
		
			if (tryOffset(other, xOffset + y, yOffset + x, cz, perform)) {
				return true;
			}

			if (tryOffset(other, xOffset + y, yOffset - x, cz, perform)) {
				return true;
			}

			if (tryOffset(other, xOffset - y, yOffset + x, cz, perform)) {
				return true;
			}

			if (tryOffset(other, xOffset - y, yOffset - x, cz, perform)) {
				return true;
			}
		
			// While the error stays below r², only y advances; otherwise the trace steps
			// diagonally.
			if (radiusError < radiusSquared) {
				radiusError += 1 + 2 * y;
				y++;
			}
			else {
				radiusError += 2 - 2 * x + 2 * y;
				x--;
				y++;
			}
		}
		
		return false;
	}  /* canPlaceAt */
	
	/**
	 * Try to place the given grid at the specified offsets, attempting to
	 * make a memoized note of placement.
	 * @param boundary - other grid.
	 * @param xOffset - X offset.
	 * @param yOffset - Y offset.
	 * @param perform - whether to try memoized placement.
	 */
	private final boolean tryOffset(PlacementGrid boundary, int xOffset,
	    int yOffset, CollisionZone cz, boolean perform) {
		
		// The centre is computed in doubles, so odd sizes land on halves: width 5 at origin 0
		// gives 2.5.
		Point2 point = new Point2(this.originX + this.width * 0.5
		+ xOffset, this.originY + this.height * 0.5 + yOffset);
		
		// The collision zone is checked before the grid is moved.
		if (cz != null && !cz.isPointFree(point)) {
			return false;
		}
		
		// Without perform, a non-overlapping move is kept but no best cost is recorded.
		if (!perform) {
			return tryShift(boundary, xOffset, yOffset);
		}

		// The origin moves only temporarily so that overlap can be counted at the trial spot.
		originX += xOffset;
		originY += yOffset;

		int overlap = countOverlap(boundary);
		
		// The lowest overlap is remembered even when nonzero; it serves as the fallback for first.
		if (overlap < bestCost) {
			bestCost = overlap;
			bestDx = xOffset;
			bestDy = yOffset;
		}
		
		// A zero overlap keeps the move and adds it to the offset. Otherwise the origin is
		// restored, so a failed attempt leaves the grid unchanged.
		if (overlap == 0) {
			offsetX += xOffset;
			offsetY += yOffset;
			return true;
		}
		
		originX -= xOffset;
		originY -= yOffset;

		return false;
		
	}  /* tryOffset */
	
	/**
	 * Try to place the given grid at the specified offsets, restoring its
	 * prior offsets if the offsets were invalid.
	 * @param boundary - other grid.
	 * @param xOffset - X offset.
	 * @param yOffset - Y offset.
	 */
	private final boolean tryShift(PlacementGrid boundary, int xOffset, int yOffset) {
		this.originX += xOffset;
		this.originY += yOffset;
		
		if (!overlaps(boundary)) {
			offsetX += xOffset;
			offsetY += yOffset;
			return true;
		}
		else {
			this.originX -= xOffset;
			this.originY -= yOffset;
			return false;
		}
	}
	
	/**
	 * Compute the number of intersections between this grid and another.
	 * @param other - other grid for comparison.
	 */
	private int countOverlap(PlacementGrid other) {
		int overlap;

		// Shared tiles can only lie in the intersection of both bounding boxes. When the boxes are
		// disjoint the loops do not run and the result is 0.
		int xDomainStart = Math.max(originX, other.originX);
		int xDomainEnd = Math.min(originX + width, other.originX + other.width);
		int yDomainStart = Math.max(originY, other.originY);
		int yDomainEnd = Math.min(originY + height, other.originY + other.height);
		
		overlap = 0;
				
		// Compute intersection
			
		for (int x = xDomainStart; x < xDomainEnd; x++) {
			for (int y = yDomainStart; y < yDomainEnd; y++) {
				if (this.isSet(x, y) && other.isSet(x, y)) {
					overlap++;
				}
			}
		}
		
		return overlap;
	}  /* countOverlap */
			
	/**
	 * Return value of bit at specified ordinates.
	 */
	public boolean isSet(int x, int y) {
		// Ordinates outside the grid read as empty instead of throwing, so grids of different
		// extents can be compared.
		if (x < this.originX || x >= this.originX + this.width ||
		    y < this.originY || y >= this.originY + this.height) {
			return false;
		}
				
		int bit = (y - this.originY) * this.width + (x - this.originX);
		return this.cells.get(bit);
	}
	
	/**
	 * Sets the value of a cell at the specified ordinates.
	 * @param x - X ordinate of tile to set.
	 * @param y - Y ordinate of tile to set.
	 */
	public void setCell(int x, int y, boolean val) {
		int offs;
		
		if (x < originX || x >= originX + width ||
		    y < originY || y >= originY + height) {
			// Unlike isSet, writing outside the grid throws.
			throw new IndexOutOfBoundsException();
		}
		
		offs = x - originX + (y - originY) * width;
		
		if (val) {
			cells.set(offs);
		}
		else {
			cells.clear(offs);
		}
	} /* setCell */
	
	/**
	 * Sets values of a contiguous sequence of cells on the same line.
	 * @param xStart - X ordinate of first cell in row.
	 * @param xEnd - X ordinate just past the last cell in row.
	 * @param y - Y ordinate of tile to set.
	 */
	public void setRange(int xStart, int xEnd, int y, boolean val) {
		int start, end;
		
		if (xStart < originX || xEnd >= originX + width ||
		    y < originY || y >= originY + height) {
			throw new IndexOutOfBoundsException();
		}
		
		// These are the bit offsets of xStart and xEnd in row y; the bit at xEnd is not changed.
		start = (y - originY) * width + (xStart - originX);
		end   = (y - originY) * width + (xEnd   - originX);
		
		if (val) {
			cells.set(start, end);
		}
		else {
			cells.clear(start, end);
		}
	}
	
	/**
	 * Shift this placement grid.
	 * @param xOffset - horizontal shift.
	 * @param yOffset - vertical shift.
	 */
	public void shift(int xOffset, int yOffset) {
		// Origin and offset move together, so the offset tracks the total displacement.
		originX += xOffset;
		originY += yOffset;
		offsetX += xOffset;
		offsetY += yOffset;
	} /* shift */
	
	/**
	 * Unite this grid with another, expanding as necessary.
	 * @param other - other grid.
	 */
	public void unionWith(PlacementGrid other) {
		// First expand this grid if need be.
		
		if (other.originX < originX || other.originX >= originX + width ||
		    other.originY < originY || other.originY >= originY + height ||
		    other.originX + other.width > originX + width ||
		    other.originY + other.height > originY + height)
		{
			// This grid grows to the bounding box of both grids before any bits are copied, so
			// every index below stays in range.
			resize(Math.min(other.originX, originX),
			    Math.min(other.originY, originY),
			    Math.max(other.originX + other.width, originX + width),
			    Math.max(other.originY + other.height, originY + height));
		}
		
		int i = other.cells.nextSetBit(0);
		
		// Add the extents.
		
		while(i >= 0) {
			// Each of other's bits maps to absolute ordinates and then to this grid's index. If
			// other is 3 wide at (2, 1), bit 4 is absolute (3, 2).
			int x = i % other.width + other.originX;
			int y = i / other.width + other.originY;
			
			int index = (x - this.originX) + (y - this.originY) * this.width;
			cells.set(index);

			i = other.cells.nextSetBit(i + 1);
		}
		
		return;
	}  /* unionWith */
	
	/**
	 * Resize this grid to the given bounds, keeping its set cells.
	 * @param x1 - minimum X ordinate.
	 * @param y1 - minimum Y ordinate.
	 * @param x2 - maximum X ordinate.
	 * @param y2 - maximum Y ordinate.
	 */
	void resize(int x1, int y1, int x2, int y2) {
		// The deltas locate the old origin inside the new bounds. Callers pass bounds that enclose
		// the grid, as unionWith does, so both deltas are non-negative.
		int deltaX1 = originX - x1;
		int deltaY1 = originY - y1;
		
		int newWidth = x2 - x1;
		int newHeight = y2 - y1;
		
		// For a 4x3 grid at (2, 2) resized to (0, 0)-(6, 5), old bit 5 (local 1, 1) becomes new
		// index 3 + 3 * 6 = 21.
		BitArray newCells = new BitArray(newWidth * newHeight);
		
		for (int i = cells.nextSetBit(0); i >= 0; i = cells.nextSetBit(i + 1)) {
			int xOffs = i % width;
			int yOffs = i / width;
			
			int index = (xOffs + deltaX1) + (yOffs + deltaY1) * newWidth;
			newCells.set(index);
		}
		
		this.cells = newCells;
		this.originX = x1;
		this.originY = y1;
		this.width = newWidth;
		this.height = y2 - y1;
		
	}  /* resize */

	/**
	 * Returns true if this grid overlaps the given grid.
	 */
	public boolean overlaps(PlacementGrid boundary) {
		int i, j;
		
		// When the bounding boxes are disjoint, the result is false without scanning any bits.
		if (boundary.originX >= this.originX + this.width ||
		    boundary.originY >= this.originY + this.height ||
		    boundary.originX + boundary.width <= this.originX ||
		    boundary.originY + boundary.height <= this.originY) {
			return false;
		}

		int xDomainStart = Math.max(this.originX, boundary.originX);
		int xDomainEnd = Math.min(this.originX + this.width, boundary.originX + boundary.width);
		int yDomainStart = Math.max(this.originY, boundary.originY);
		int yDomainEnd = Math.max(this.originY + this.height, boundary.originY + boundary.height);
		
		if (xDomainStart >= xDomainEnd || yDomainStart >= yDomainEnd) {
			return false;
		}

		i = this.nextSetInRect(xDomainStart, yDomainStart, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
		j = boundary.nextSetInRect(xDomainStart, yDomainStart, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
		
		// Both scans move through the shared rectangle in row-major order. The one that lags jumps
		// to the other's position, and equal ordinates mean a shared tile.
		while (i >= 0 && j >= 0) {
			// aX, aY and bX, bY are the absolute ordinates of the current
			// set tiles of this grid and the other grid, respectively.
			
			int aX = i % this.width + this.originX;
			int bX = j % boundary.width + boundary.originX;
			int aY = i / this.width + this.originY;
			int bY = j / boundary.width + boundary.originY;
			
			if (aY == bY) {
				if (aX == bX) {
					return true;
				}
				
				// Advance whichever grid lags behind.
				
				if (aX < bX) {
					i = this.nextSetInRect(bX, bY, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
				}
				else {
					j = boundary.nextSetInRect(aX, aY, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
				}
			}
			else if (aY < bY) {
					i = this.nextSetInRect(bX, bY, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
			}
			else {
				j = boundary.nextSetInRect(aX, aY, xDomainStart, yDomainStart, xDomainEnd, yDomainEnd);
			}
		}
		
		return false;
	}  /* overlaps */

	/**
	 * Find next set location in the other grid at or after the given
	 * location that lies within the given rectangle.  Returns -1 if there
	 * is none.
	 */
	final int findNextSetIn(PlacementGrid other, int x, int y, int minX, int minY, int maxX, int maxY) {
		// This is the same search as nextSetInRect, run on the other grid's cells.
		int i = x - other.originX + (y - other.originY) * other.width;
		
		// Translate bounds to grid coordinates

		int minX1 = minX - other.originX;
		int maxX1 = maxX - other.originX;
		int minY1 = minY - other.originY;
		int maxY1 = maxY - other.originY;
		
		
		boolean valid = i >= 0 && i % other.width >= minX1 && i % other.width < maxX1 &&
			i / other.width >= minY1 && i / other.width < maxY1;
		
		while (true) {
			if (!valid) {
				if (i % other.width < minX1) {
					i += minX1 - i % other.width;
				}
				else {
					i += other.width - i % other.width;
				}
			}
			i = other.cells.nextSetBit(i);
			
			// Return failure
			
			if (i < 0) {
				return -1;
			}
			
			valid = i % other.width >= minX1 && i % other.width < maxX1 &&
				i / other.width >= minY1 && i / other.width < maxY1;
			
			if (valid) {
				return i;
			}
		}
	}  /* findNextSetIn */

	/**
	 * Find next set location in this grid at or after the given location
	 * that lies within the given rectangle.  Returns -1 if there is none.
	 */
	public final int nextSetInRect(int x, int y, int minX, int minY, int maxX, int maxY) {
		int i = x - this.originX + (y - this.originY) * this.width;
		
		// Translate bounds to grid coordinates

		int minX1 = minX - this.originX;
		int maxX1 = maxX - this.originX;
		int minY1 = minY - this.originY;
		int maxY1 = maxY - this.originY;
		
		
		// A negative start index counts as outside the rectangle.
		boolean valid = i >= 0 && i % this.width >= minX1 && i % this.width < maxX1 &&
			i / this.width >= minY1 && i / this.width < maxY1;
		
		while (true) {
			// From outside the rectangle, jump to minX in the same row if left of it, otherwise to
			// the start of the next row. With width 10 and maxX1 4, i = 15 jumps to 20.
			if (!valid) {
				if (i % this.width < minX1) {
					i += minX1 - i % this.width;
				}
				else {
					i += this.width - i % this.width;
				}
			}
			i = this.cells.nextSetBit(i);
			
			// Return failure
			
			if (i < 0) {
				return -1;
			}
			
			valid = i % this.width >= minX1 && i % this.width < maxX1 &&
				i / this.width >= minY1 && i / this.width < maxY1;
			
			if (valid) {
				return i;
			}
		}
	}  /* nextSetInRect */
	
	/**
	 * Returns a string representation of the placement grid.
	 */
	public String toString() {
		// The capacity is one character per tile, plus a newline per row, plus one.
		StringBuffer desc = new StringBuffer(this.width * this.height + this.height + 1);
		
		int i = 0;
		
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				if (this.cells.get(i++)) {
					desc.append('#');
				}
				else {
					desc.append('.');
				}
			}
			desc.append('\n');
		}
		
		return new StringBuffer("x: ").append(this.originX).append(" y: ").append(this.originY).append('\n').append(desc.toString()).toString();
	}
	
} /* PlacementGrid */

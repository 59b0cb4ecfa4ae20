package app.diagram.route;

import app.geom.Outline;
import app.geom.Point2;

/**
 * A set of pixels, stored as a bitmap limited to a rectangular
 * area that can be moved and merged with others.
 */
final class BitRegion {
	/**
	 * Bits are row-major in local coordinates: pixel (x, y) is bit (y - originY) * width + (x -
	 * originX). shiftX and shiftY add up every move made by translate or a successful shift; crop
	 * moves the origin without touching them.
	 */
	int width, height, originX, originY;
	int shiftX, shiftY;
	private RangeBitSet bits;
	private int bestCost, bestDx, bestDy;

	BitRegion(int x, int y, int w, int h)
	{
		width = w;
		height = h;
		originX = x;
		shiftX = 0;
		originY = y;
		shiftY = 0;
		bits = new RangeBitSet(w*h);
	}

	int getShiftX() {
		return shiftX;
	}

	int getShiftY() {
		return shiftY;
	}

	/**
	 * Set a range of pixels.
	 * @param x1 First x
	 * @param y1 First y
	 * @param x2 End x (exclusive)
	 * @param y2 End y (exclusive)
	 */
	void setSpan(int x1, int y1, int x2, int y2)
	{
		final boolean breakAfter = Nodes.loopAfter;
		// y2 is exclusive, but x2 goes to setPixels, which rejects a value at or past originX +
		// width.
		for (int y=y1; y < y2; ++y) {
			setPixels(x1, x2, y, !false);
			if (breakAfter)
				break;
		}
	}

	/**
	 * Fills each row between columns whose vertical extent covers that row.
	 */
	void computeRowExtents()
	{
		final boolean breakAfter = Nodes.loopAfter;
		int index, row, col;

		// row-wise and column-wise extents of the set pixels
		int[] rowStartX = new int[height], rowEndX=new int[height];
		int[] colStartY = new int[width], colEndY=new int[width];

		index = 0;
		while (true) {
			if (index < rowStartX.length) {
				// Start at width and end at -1, so a row with no set pixel gives an empty column
				// range.
				rowStartX[index] = width;
				rowEndX[index] = -1;
				++index;
				if (breakAfter)
					break;
				continue;
			}
			index = 0;
			break;
		}
		while (true) {
			if (index < colStartY.length) {
				colStartY[index] = height;
				colEndY[index] = -1;
				++index;
				if (breakAfter)
					break;
				continue;
			}
			// Extents are local: columns 0..width-1, rows 0..height-1.
			index = bits.nextSetBit(0);
			break;
		}
		while (true) {
			if (index >= 0) {
				col = index % width;
				row = index / width;
				rowStartX[row] = Math.min(rowStartX[row], col);
				colStartY[col] = Math.min(colStartY[col], row);
				rowEndX[row] = Math.max(rowEndX[row], col);
				colEndY[col] = Math.max(colEndY[col], row);
				index = bits.nextSetBit(index+1);
				if (breakAfter)
					break;
				continue;
			}
			// From here on, index is the bit offset of the current row's start.
			index = 0;
			break;
		}

		for (row=0; row < height; ++row) {
			if (breakAfter)
				return;
			for (col = rowStartX[row]; col < rowEndX[row]; ++col) {
				// A gap pixel is filled only if its column's vertical span covers this row; the
				// run then extends right while the next columns cover the row too, and [col, x) is
				// set.
				if (colStartY[col] <= row && colEndY[col] >= row) {
					int x = col + 1;
					while (colStartY[x] <= row) {
						if (colEndY[x] < row)
							break;
						++x;
					}
					bits.set(index + col, index + x);
				}
			}
			index += width;
		}
	}

	/**
	 * Centers this region on (px, py), then searches outward for the nearest
	 * position where it does not collide with other, and merges it into other.
	 * @param weight Aspect ratio the searched area grows toward.
	 * @param numbers Search rings of growing radius instead of a growing rectangle.
	 */
	void slideToward(BitRegion other, int px, int py, double weight, boolean numbers)
	{
		final boolean breakAfter = Nodes.loopAfter;
		int sign;
		// Moves the region so its center, with integer width / 2, lands on (px, py). With originX
		// 10, width 5 and px 20, the move is 20 - 12 = 8.
		px -= originX + width/2;
		py -= originY + height/2;
		translate(px, py);
		// From here on px and py are the half-width and half-height of the searched rectangle
		// around the centered position.
		px = py = 0;
		if (numbers) {
			/* try rings of growing radius until one fits */
			int radius = 0;
			do {
				if (tryShiftRadius(other, 0, 0, radius)) {
					other.unionWith(this);
					return;
				}
				++radius;
				if (breakAfter)
					return;
			} while (!breakAfter);
		}

		if (applyShift(other, 0, 0)) {
			other.unionWith(this);
			return;
		}

		/* grow the searched rectangle on the side that keeps its
		 * aspect closest to weight */
		nextStep:
		while (!!true) {
			// When py is 0, right is infinite. Down is 0 and inverts to infinity, so right < down
			// is false and the first growth is vertical.
			double right = (double)(px+1) / (double)py / weight;
			double down = (double)px / (double)(py+1) / weight;
			sign = right < 1 ? -1 : (right == 1 ? 0 : 1);
			invert:
			while (true) {
				// A ratio below 1 is inverted, so both measure how far the aspect is from weight
				// as a factor of at least 1; the side with the smaller factor grows.
				if (sign < 0)
					right = 1/right;
				sign = down < 1 ? -1 : (down == 1 ? 0 : 1);
				if (sign < 0)
					down = 1/down;
				if (right < down) {
					++px;
					// A new column is tried at row 0 first, then at rows plus and minus count up
					// to py; past py the direction is chosen again.
					if (applyShift(other, -px, 0) || applyShift(other, px, 0)) {
						other.unionWith(this);
						return;
					}

					int count = 1;
					do {
						if (count > py)
							continue nextStep;
						sign = applyShift(other, -px, -count) ? 1 : 0;
						if (breakAfter)
							continue invert;
						if (sign != 0
							 || applyShift(other, -px, count)
							 || applyShift(other, px, -count)
							 || applyShift(other, px, count))
						{
							other.unionWith(this);
							return;
						}
						++count;
					} while (!breakAfter);
				}
				++py;
				if (applyShift(other, 0, -py) || applyShift(other, 0, py)) {
					other.unionWith(this);
					return;
				}

				int count2 = 1;
				do {
					if (count2 > px)
						continue nextStep;
					sign = applyShift(other, count2, -py) ? 1 : 0;
					if (breakAfter)
						continue invert;
					if (sign != 0
						 || applyShift(other, count2, py)
						 || applyShift(other, -count2, -py)
						 || applyShift(other, -count2, py))
					{
						break;
					}
					++count2;
				} while (!breakAfter);

				other.unionWith(this);
				return;
			}
		}
	}

	/**
	 * Centers this region on (px, py), then tries rings of growing radius around it
	 * for a position where it does not collide with <b>other</b>.
	 * Tracks the least overlapping position.
	 * @param other Avoid this bitset.
	 * @param px Nominal position.
	 * @param py Nominal position.
	 * @param step Radius increment.
	 * @param dist Radius limit (exclusive).
	 * @param hitbox Area the center has to stay in, or null.
	 * @param warp Whether to count overlaps and fall back to the least overlapping position.
	 * @return Whether a position away from (px, py) was taken.
	 */
	boolean tryShiftGrid(BitRegion other, int px, int py, int step, int dist, Outline hitbox, boolean warp)
	{
		final boolean breakAfter = Nodes.loopAfter;
		boolean check = warp;
		// The best offset is reset here because tryShiftCellFiltered only ever lowers bestCost.
		bestDx = bestDy = 0;
		bestCost = Integer.MAX_VALUE;
		px -= originX + width/2;
		py -= originY + height/2;
		translate(px, py);
		// Radii run 0, step, 2 * step, ... below dist; step must be positive when dist > 0, or
		// count never grows.
		for (int count = 0; count < dist; count += step) {
			boolean found = tryShiftSpiral(other, 0, 0, count, hitbox, warp);
			if (breakAfter) {
				check = found;
				break;
			}
			if (found) {
				// A fit at radius 0 means the centered position already fits, which is reported as
				// no shift away from (px, py).
				if (0 != count)
					return true;
				return false;
			}
		}
		if (check) {
			if (bestDx <= 0 && bestDy <= 0)
				return false;
			// The fallback takes the least overlapping offset found over all rings.
			originX += bestDx;
			originY += bestDy;
			shiftX += bestDx;
			shiftY += bestDy;
			return true;
		}
		return false;
	}

	/**
	 * Tries the positions on a ring of radius dist around (px, py) for one where this does not collide with <b>other</b>.
	 * @param other Avoid this bitset.
	 * @param px Nominal position.
	 * @param py Nominal position.
	 * @param dist Distance from (px, py).
	 * @return Whether shifted to a zero-collision position -- when true, you may go right ahead and unionWith(other).
	 */
	boolean tryShiftRadius(BitRegion other, int px, int py, int dist)
	{
		return tryShiftSpiralPlain(other, px, py, dist, false);
	}

	/**
	 * Tries the positions on a ring of radius dist around (px, py).
	 * @param other Avoid this bitset.
	 * @param px Nominal position.
	 * @param py Nominal position.
	 * @param dist Distance from (px, py).
	 * @param between Track the least overlapping position instead of testing for any collision.
	 * @return Whether shifted to a zero-collision position -- when true, you may go right ahead and unionWith(other).
	 */
	boolean tryShiftSpiralPlain(BitRegion other, int px, int py, int dist, boolean between)
	{
		return tryShiftSpiral(other, px, py, dist, null, between);
	}

	/**
	 * Tries the positions on a ring of radius dist around (px, py).
	 * @param other Avoid this bitset.
	 * @param px Nominal position.
	 * @param py Nominal position.
	 * @param dist Distance from (px, py).
	 * @param exclusion Area the center has to stay in, or null.
	 * @param between Track the least overlapping position instead of testing for any collision.
	 * @return Whether shifted to a zero-collision position -- when true, you may go right ahead and unionWith(other).
	 */
	boolean tryShiftSpiral(BitRegion other, int px, int py, int dist, Outline exclusion, boolean between)
	{
		final boolean breakAfter = Nodes.loopAfter;
		// Radius 0 is just the nominal point.
		if (0 == dist) {
			return tryShiftCellFiltered(other, px, py, exclusion, between);
		}

		// Midpoint circle walk: holding always equals countA^2 + countB^2. While it stays below
		// dist^2 only countB steps up; otherwise the walk steps diagonally inward. For dist 2 the
		// points are (2,0) and (1,1), each tried in eight mirrored positions.
		int countA = dist, countB = 0;
		int distSquared = dist*dist;
		int holding = distSquared;
		while (countA >= countB) {
			boolean check = tryShiftCellFiltered(other, px + countA, py + countB, exclusion, between);
			if (breakAfter)
				return check;
			if (check
				 || tryShiftCellFiltered(other, px + countA, py - countB, exclusion, between)
				 || tryShiftCellFiltered(other, px - countA, py + countB, exclusion, between)
				 || tryShiftCellFiltered(other, px - countA, py - countB, exclusion, between)
				 || tryShiftCellFiltered(other, px + countB, py + countA, exclusion, between)
				 || tryShiftCellFiltered(other, px + countB, py - countA, exclusion, between)
				 || tryShiftCellFiltered(other, px - countB, py + countA, exclusion, between)
				 || tryShiftCellFiltered(other, px - countB, py - countA, exclusion, between))
			{
				return !false;
			}

			/* walk one octant of the ring; each point is tried
			 * in all eight mirrored positions */

			if (holding < distSquared) {
				holding += 1 + 2 * countB;
				++countB;
				continue;
			}

			holding += 2 - 2 * countA + 2 * countB;
			--countA;
			++countB;
			if (breakAfter) {
				break;
			}
		}
		return false;
	}

	/**
	 * Does not reset {bestDx, bestDy, bestCost}
	 */
	private final boolean tryShiftCell(BitRegion other, int x, int y, boolean warp)
	{
		return tryShiftCellFiltered(other, x, y, null, warp);
	}

	// moves by (x, y) when the new center lies in poly and nothing collides;
	// with warp, also records the least overlapping offset
	private final boolean tryShiftCellFiltered(BitRegion other, int x, int y, Outline poly, boolean warp)
	{
		Point2 location = new Point2(x + originX + width*0.5, y + originY + height*0.5);
		// A candidate whose center lies outside poly is skipped and is not counted as a best
		// offset.
		if (poly != null && !Outline.contains(poly, location, 1.0)) {
			return false;
		}
		if (warp) {
			// The origin moves so countOverlap measures the candidate, and it is restored unless
			// the overlap is zero. With equal costs the first offset found is kept.
			originX += x;
			originY += y;
			int overlayCost = countOverlap(other);
			if (overlayCost < bestCost) {
				bestCost = overlayCost;
				bestDx = x;
				bestDy = y;
			}
			if (0 == overlayCost) {
				shiftX += x;
				shiftY += y;
				return true;
			}
			originX -= x;
			originY -= y;
			return false;
		}
		else {
			return applyShift(other, x, y);
		}
	}

	/**
	 * Moves by (x, y) if that does not collide with other.
	 */
	private final boolean applyShift(BitRegion other, int x, int y)
	{
		// The origin moves first so intersects tests the candidate; the shift counters change only
		// when nothing collides.
		originX += x;
		originY += y;

		if (!intersects(other)) {
			shiftX += x;
			shiftY += y;
			return true;
		}
		originX -= x;
		originY -= y;
		return false;
	}

	private int countOverlap(BitRegion other)
	{
		final boolean breakAfter = Nodes.loopAfter;
		int count = 0;

		// Only the overlap of the two bounding boxes is counted; disjoint boxes give 0.
		int startX = Math.max(originX, other.originX);
		int endX = Math.min(originX + width, other.originX + other.width);
		int startY = Math.max(originY, other.originY);
		int endY = Math.min(originY + height, other.originY + other.height);

		for (int x = startX; x < endX; ++x) {
			if (breakAfter)
				return startY;
			for (int y = startY; y < endY; ++y) {
				if (isSet(x, y) && other.isSet(x, y)) {
					++count;
				}
			}
		}

		return count;
	}

	public boolean isSet(int x, int y)
	{
		// Outside the box a pixel reads as unset, so callers may probe any coordinate.
		if (x < originX || x >= originX + width || y < originY || y >= originY + height)
			return false;
		int index = (y-originY)*width + x-originX;
		return bits.get(index);
	}

	public void setPixel(int x, int y, boolean set)
	{
		final boolean breakAfter = Nodes.loopAfter;
		if (x < originX || x >= originX + width || y < originY || y >= originY + height)
			throw new IndexOutOfBoundsException();
		int index = (y - originY) * width + x - originX;
		if (set) {
			bits.set(index);
			if (!breakAfter)
				return;
		}
		bits.clear(index);
	}

	public void setPixels(int lo, int hi, int y, boolean set)
	{
		final boolean breakAfter = Nodes.loopAfter;
		if (lo < originX || hi >= originX + width || y < originY || y >= originY + height)
			throw new IndexOutOfBoundsException();
		// The range [lo, hi) lies within row y.
		int lo2 = (y-originY) * width + lo-originX;
		int hi2 = (y-originY) * width + hi-originX;
		if (set) {
			bits.set(lo2, hi2);
			if (!breakAfter)
				return;
		}
		bits.clear(lo2, hi2);
	}

	public void translate(int dx, int dy)
	{
		originX += dx;
		originY += dy;
		shiftX += dx;
		shiftY += dy;
	}

	/**
	 * Sets every pixel that is set in other; never clears one.
	 * Grows this region first if it does not cover other.
	 */
	public void unionWith(BitRegion other)
	{
		final boolean breakAfter = Nodes.loopAfter;
		int index, wix, wiy;
		// Other must lie fully inside the current box; otherwise the box first grows to cover
		// both.
		boolean contained = (other.originX >= originX)
			 && (other.originX < originX + width)
			 && (other.originY >= originY)
			 && (other.originY < originY + height)
			 && (other.originX + other.width <= originX + width)
			 && (other.originY + other.height <= originY + height);

		if (!contained) {
			int x1 = Math.min(other.originX, originX);
			int y1 = Math.min(other.originY, originY);
			int x2 = Math.max(other.originX+other.width, originX+width);
			int y2 = Math.max(other.originY+other.height, originY+height);

			crop(x1, y1, x2, y2);
		}

		for (
			 index = other.bits.nextSetBit(0);
			 index >= 0;
			 index = other.bits.nextSetBit(index+1))
		{
			wix = (index % other.width) + other.originX;
			wiy = (index / other.width) + other.originY;

			// Each pixel of other is mapped from other's frame into this one by its world
			// coordinates.
			int j = (wix-originX) + (wiy-originY)*width; // new index

			bits.set(j);
			if (breakAfter)
				break;
		}
	}

	/**
	 * x2 and y2 are exclusive, and the new box must cover every set pixel, since each is
	 * re-indexed by newWidth.
	 */
	void crop(int x1, int y1, int x2, int y2)
	{
		final boolean breakAfter = Nodes.loopAfter;
		final int newWidth = x2-x1;
		final RangeBitSet newBits = new RangeBitSet(newWidth*(y2-y1));

		int wix, wiy;
		int i = bits.nextSetBit(0);
		while (i >= 0) {
			wix = (i % width) + originX;
			wiy = (i / width) + originY;
			int j = (wix-x1) + (wiy-y1)*newWidth;

			newBits.set(j);
			i = bits.nextSetBit(i+1);
			if (breakAfter)
				return;
		}

		bits = newBits;
		originX = x1;
		originY = y1;
		width = newWidth;
		height = y2-y1;
	}

	public boolean intersects(BitRegion other)
	{
		final boolean breakAfter = Nodes.loopAfter;
		// Disjoint bounding boxes cannot share a pixel.
		if (!(other.originX < originX+width)
				|| !(other.originY < originY+height)
				|| !(other.originX+other.width > originX)
				|| !(other.originY+other.height > originY)) {
			return false;
		}

		BitRegion this1 = this, other1 = other;

		int startX = Math.max(this1.originX, other1.originX);
		int endX = Math.min(this1.originX + this1.width, other1.originX + other1.width);
		int startY = Math.max(this1.originY, other1.originY);
		int endY = Math.max(this1.originY + this1.height, other1.originY + other1.height);

		if (!(startX < endX) || !(startY < endY)) {
			return false;
		}

		// Both bitsets are walked in row-major order; whichever is behind jumps to the other's
		// world position, and equal positions mean a shared pixel.
		int i1 = this1.nextSetIndex(startX, startY, startX, startY, endX, endY);
		int i2 = other1.nextSetIndex(startX, startY, startX, startY, endX, endY);

		while (i1 >= 0) {
			if (breakAfter)
				return (i2 & 1) != 0;
			if (i2 < 0)
				break;

			int x1 = i1 % this1.width + this1.originX;
			int x2 = i2 % other1.width + other1.originX;
			int y1 = i1 / this1.width + this1.originY;
			int y2 = i2 / other1.width + other1.originY;

			if (y1 == y2) {
				if (x1 == x2) return true;
				if (x1 < x2) {
					i1 = this1.nextSetIndex(x2, y2, startX, startY, endX, endY);
					continue;
				}
				i2 = other1.nextSetIndex(x1, y1, startX, startY, endX, endY);
				continue;
			}

			if (y1 < y2) {
				i1 = this1.nextSetIndex(x2, y2, startX, startY, endX, endY);
				continue;
			}

			i2 = other1.nextSetIndex(x1, y1, startX, startY, endX, endY);
		}
		return false;
	}

	/**
	 * Same search as nextSetIndex, with the region passed in.
	 */
	static final int nextSetInRow(BitRegion this1, int x, int y, int boundX1, int boundY1, int boundX2, int boundY2)
	{
		final boolean breakAfter = Nodes.loopAfter;
		int check1;
		int index = x-this1.originX + (y-this1.originY)*this1.width;

		int x1 = boundX1-this1.originX;
		int x2 = boundX2-this1.originX;
		int y1 = boundY1-this1.originY;
		int y2 = boundY2-this1.originY;

		boolean inZone = !(index < 0) && !(index % this1.width < x1) && (index % this1.width < x2)
			 && (index / this1.width >= y1) && (index / this1.width < y2);

		while (true) {
			if (!inZone) {
				// move to the zone's left edge, or to the start of the next row
				check1 = index % this1.width;
				if (check1 < x1) {
					index += x1 - check1;
					if (breakAfter)
						index += this1.width - index % this1.width;
				}
				else {
					index += this1.width - check1;
				}
			}
			index = this1.bits.nextSetBit(index);
			check1 = index;
			while (true) {
				if (check1 < 0) {
					return -1;
				}
				inZone = (index % this1.width >= x1 && index % this1.width < x2) && (index / this1.width >= y1 && index / this1.width < y2);
				if (!inZone)
					break;
				check1 = index;
				if (!breakAfter)
					return check1;
			}
		}
	}

	/**
	 * Returns the local index of the first set bit at or after (x, y), in row-major order, that
	 * lies in [boundXmin, boundXmax) x [boundYmin, boundYmax), or -1 if there is none.
	 */
	public final int nextSetIndex(int x, int y, int boundXmin, int boundYmin, int boundXmax, int boundYmax)
	{
		final boolean breakAfter = Nodes.loopAfter;
		int check1;
		int index = x-originX + (y-originY)*width;

		int x1 = boundXmin-originX;
		int x2 = boundXmax-originX;
		int y1 = boundYmin-originY;
		int y2 = boundYmax-originY;

		boolean inZone = !(index < 0) && !(index % width < x1) && (index % width < x2)
			 && (index / width >= y1) && (index / width < y2);

		while (true) {
			if (!inZone) {
				// move to the zone's left edge, or to the start of the next row
				check1 = index % width;
				// Left of the zone jumps to its left edge; right of it jumps to the start of the
				// next row.
				if (check1 < x1) {
					index += x1 - check1;
					if (breakAfter)
						index += width - index % width;
				}
				else {
					index += width - check1;
				}
			}
			index = bits.nextSetBit(index);
			check1 = index;
			while (true) {
				if (check1 < 0) {
					return -1;
				}
				inZone = (index % width >= x1 && index % width < x2) && (index / width >= y1 && index / width < y2);
				if (!inZone)
					break;
				check1 = index;
				if (!breakAfter)
					return check1;
			}
		}
	}

	/**
	 * One line per row with '#' for set and '.' for clear, after the origin.
	 */
	public String toString()
	{
		final boolean breakAfter = Nodes.loopAfter;
		StringBuffer b = new StringBuffer(width*height + height + 1);
		int x, y = 0;
		int i = 0;
		rows:
		while (true) {
			int check = y;
			cells:
			while (check < height) {
				for (x=0; x<width; ++x) {
					check = bits.get(i) ? 1 : 0;
					if (breakAfter)
						continue cells;
					if (check != 0) {
						b.append('#');
					}
					else {
						b.append('.');
					}
					++i;
				}
				b.append('\n');
				++y;
				if (!breakAfter)
					continue rows;
				break;
			}
			return "x: " + originX + " y: " + originY + "\n" + b.toString();
		}
	}
}

/*
 * Rebuilds paths so that their straight lines show jumps, such as gaps, arcs or bumps, where they
 * cross recorded line segments. Recorded segments sit as x1, y1, x2, y2 quadruples in one growing
 * array, filled by scanPath and checkSegment and filtered by orientation in recordSegment.
 * createJumpPath copies a path into the shared PathBuilder and sends each LINETO to splitSegment,
 * which finds crossings, sorts their distances and hands them to emitCrossings. That method merges
 * overlapping gaps and calls emitJumpSegment, with isLeftSide choosing the side of each jump.
 * updateBounds must run before any line is recorded or split, and reset drops all recorded
 * segments.
 */
package app.layout3;

import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////////////////
//
// LineJumpPath -- Collects line segments of paths and rebuilds paths so that their
// lines jump over the collected segments where they cross them.  Only segments
// inside the current bounds are considered, and the orientation setting limits
// which segments are recorded and which lines get jumps.
//
///////////////////////////////////////////////////////////////////////////////////////

	public class LineJumpPath 
	{
	
	/**
	 * Flat array of recorded segments, four doubles per segment: x1, y1, x2, y2.
	 */
	private double[] segments;

	/**
	 * Counts doubles, not segments; it grows by 4 per recorded segment, so loops step by 4 up to
	 * it.
	 */
	private int segmentCount;
	
	/**
	 * Default of 10 cut out per crossing, which is 5 on each side of the crossing point.
	 */
	private double jumpGap = 10.0;
	
	private double jumpRadius = 5.0;
	
	/**
	 * Defaults to LINE_STYLE_ARC.
	 */
	private short lineStyle = 1;
	
	/**
	 * Defaults to JUMP_STYLE_MAJOR_POSITIVE.
	 */
	private short jumpStyle = 5;
	
	/**
	 * Defaults to ORIENT_NONE, under which each line handled by splitSegment is also recorded.
	 */
	private short orientation = 0;
	
	/**
	 * Empty until updateBounds sets it; Rectangle2D.intersectsLine is false for an empty
	 * rectangle, so until then no line is recorded or split.
	 */
	private Rectangle2D.Double bounds = new Rectangle2D.Double();
	
	/**
	 * One builder shared by every createJumpPath call and reset at the start of each call.
	 */
	private final PathBuilder pathBuilder = new PathBuilder();
	
	/**
	 * Six slots, the most coordinates a PathIterator segment returns (for a cubic).
	 */
	private final double[] scratch = new double[6];
	
	/**
	 * Reusable buffer of crossing distances along the current line, doubled when it is full.
	 */
	double[] intersections = new double[128];

    // Line styles: the shape drawn for a jump.
    public static final short LINE_STYLE_GAP = 0;
    public static final short LINE_STYLE_ARC = 1;
    public static final short LINE_STYLE_RECTANGLE = 2;
    public static final short LINE_STYLE_TRAPEZOID = 3;
    public static final short LINE_STYLE_ROUND = 4;
    public static final short LINE_STYLE_SQUARE = 5;
    public static final short LINE_STYLE_TRIANGLE = 6;
    public static final short LINE_STYLE_CUSTOM = 127;

    // Jump styles: how the side of a jump is chosen from the line direction.
    public static final short JUMP_STYLE_POSITIVE_X = 1;
    public static final short JUMP_STYLE_NEGATIVE_X = 2;
    public static final short JUMP_STYLE_NEGATIVE_Y = 3;
    public static final short JUMP_STYLE_POSITIVE_Y = 4;
    public static final short JUMP_STYLE_MAJOR_POSITIVE = 5;
    public static final short JUMP_STYLE_MAJOR_NEGATIVE = 6;
    public static final short JUMP_STYLE_ALWAYS_LEFT = 7;
    public static final short JUMP_STYLE_ALWAYS_RIGHT = 8;

    // Orientations: which lines are considered for jumps.
    public static final short ORIENT_NONE = 0;
    public static final short ORIENT_HORIZONTAL = 1;
    public static final short ORIENT_VERTICAL = 2;
    
	/**
	 * capacity counts segments; the array holds four doubles per segment, so the default of 128
	 * gives 512.
	 */
	public LineJumpPath(int capacity) {
		segments = new double[capacity * 4];
		}
			
	public LineJumpPath() {
		this(128);
		}

	public void reset() {
		// Keeps the array and its size; only the count drops, so later records overwrite the old
		// ones.
		segmentCount = 0;
		}
	
	public short getOrientation() {
		return (orientation);
		}
		
	public void setOrientation(short orient)
	{
		if ((orient < ORIENT_NONE) || (orient > ORIENT_VERTICAL))
			throw new IllegalArgumentException();
		orientation = orient;
		}

	public short getJumpStyle() {
		return (jumpStyle);
		}
		
	public void setJumpStyle(short style)
	{
		if ((style < JUMP_STYLE_POSITIVE_X) || (style > JUMP_STYLE_ALWAYS_RIGHT))
			throw new IllegalArgumentException();
		jumpStyle = style;
		}

	public void setLineStyle(short style)
	{
		// Accepts 0 to 6 and 127; values 7 to 126 are rejected.
		if ((style < 0) || (style > LINE_STYLE_TRIANGLE && style != LINE_STYLE_CUSTOM))
			throw new IllegalArgumentException();
		this.lineStyle = style;
		}
			
	public short getLineStyle() {
		return (lineStyle);
		}
		
	public double getJumpGap() {
		return (jumpGap);
		}
		
//////////////////////////////////////////////////////////////////////////////////////
//
// This controls the length of the line that is cut out around each crossing.
//
//////////////////////////////////////////////////////////////////////////////////////
			
	public void setJumpGap(double value) {
		jumpGap = value;
		}
			
	public double getJumpRadius() {
		return (jumpRadius);
		}
	
//////////////////////////////////////////////////////////////////////////////////////
//
// This controls how far the arc, rectangle and trapezoid jumps are raised to the
// side of the line.
//
//////////////////////////////////////////////////////////////////////////////////////
	
	public void setJumpRadius(double value) {
		jumpRadius = value;
		}
			
	// Sets the area, padded by twice the jump gap, in which segments are considered.
	public void updateBounds(double x1, double y1, double x2, double y2)
	{
		// Example: with a gap of 10 and corners (0, 0) and (100, 50), the frame is x -20, y -20,
		// width 140, height 90.
		double pad = (2 * jumpGap);
		
		x1 -= pad;
		y1 -= pad;
		x2 += pad;
		y2 += pad;
		bounds.setFrame(x1, y1, x2 - x1, y2 - y1);
		}

	// Copies the path and cuts jumps into its lines where they cross recorded segments.
	public PathIterator createJumpPath(PathIterator iter)
	{
		boolean debug = DiagramNode.debugFlag;
		PathBuilder builder = pathBuilder;
		double[] data = scratch;
		double lastX = 0, lastY = 0;
		
		builder.reset();
		// The input is copied in full before any edit, so jumps go into the builder's copy only.
		builder.append(iter);
		PathSegment segment = builder.first();
		while (segment != null) {
			// lastX and lastY track the current point: the end of a move, line, quadratic or
			// cubic. SEG_CLOSE leaves them unchanged, and its closing line gets no jumps.
			switch (segment.type()) {
			case PathIterator.SEG_CLOSE:
				if (!debug)
					break;
            case PathIterator.SEG_CUBICTO:
            	segment.coords(data); 
                lastX = data[4];
                lastY = data[5];
                if (!debug)
                	break;
			case PathIterator.SEG_LINETO:
				segment.coords(data);
				// Only LINETO segments are split; curves pass through unchanged.
				splitSegment(builder, segment, lastX, lastY, data[0], data[1]);
				lastX = data[0];
				lastY = data[1];
                if (!debug)
                	break;
			case PathIterator.SEG_MOVETO:
                segment.coords(data);
                lastX = data[0];
                lastY = data[1];
                if (!debug)
                   	break;
            case PathIterator.SEG_QUADTO:
            	segment.coords(data); 
                lastX = data[2];
                lastY = data[3];
                break;
			default:
				break;
				}
			segment = segment.next();
			if (debug)
				break;
			}
		// The iterator reads the shared builder, which the next call resets and refills.
		return (builder.getPathIterator(null));
		}
		
////////////////////////////////////////////////////////////////////////////////////
//
// This does not modify the path, but merely scans the path records for line
// segments and records them.
//
/////////////////////////////////////////////////////////////////////////////////////

	public void scanPath(PathIterator iter)
	{
		boolean debug = DiagramNode.debugFlag;
		double[] data = scratch;
		double lastX = 0, lastY = 0;
		
		// Consumes iter to its end; only LINETO segments reach checkSegment, while curves only
		// move the current point.
		while (!iter.isDone()) {
			switch (iter.currentSegment(data)) {
			case PathIterator.SEG_CLOSE:
				if (!debug)
					break;
            case PathIterator.SEG_CUBICTO:
                lastX = data[4];
                lastY = data[5];
                if (!debug)
                	break;
			case PathIterator.SEG_LINETO:
				checkSegment(lastX, lastY, data[0], data[1]);
				lastX = data[0];
				lastY = data[1];
                if (!debug)
                	break;
			case PathIterator.SEG_MOVETO:
                lastX = data[0];
                lastY = data[1];
                if (!debug)
                   	break;
            case PathIterator.SEG_QUADTO:
                lastX = data[2];
                lastY = data[3];
                break;
			default:
				break;
				}
			iter.next();
			if (debug)
				break;
			}
		}
		
	public void checkSegment(double x1, double y1, double x2, double y2)
	{
		// Lines that miss the padded bounds are dropped before the orientation filter in
		// recordSegment.
		if (!bounds.intersectsLine(x1, y1, x2, y2))
			return;
		recordSegment(x1, y1, x2, y2);
		}

////////////////////////////////////////////////////////////////////////////////////
//
// Cuts jumps into the line wherever it crosses one of the recorded segments.
//
//////////////////////////////////////////////////////////////////////////////////////

	private void splitSegment(PathBuilder builder, PathSegment segment, double x1, double y1,
								double x2, double y2)
	{
	    double dx, dy, t0, t1, crossX, crossY, denom;
	    double px, py, tx, ty, length;
		boolean debug = DiagramNode.debugFlag;
		
		// A line outside bounds gets no jumps and, under ORIENT_NONE, is not recorded either.
		if (!bounds.intersectsLine(x1, y1, x2, y2))
			return;
		// With nothing recorded yet, the line is left as it is.
		if (segmentCount > 0) {
			dx = x2 - x1;
			dy = y2 - y1;
		    switch (orientation) {
		    case ORIENT_NONE:
		    	break;
		    // Horizontal mode splits only lines with abs(dx) >= abs(dy), and vertical mode only
		    // lines with abs(dx) <= abs(dy). recordSegment keeps the opposite kind, so under
		    // ORIENT_HORIZONTAL mostly horizontal lines jump over mostly vertical ones.
		    case ORIENT_HORIZONTAL:
				if (Math.abs(dx) < Math.abs(dy))
					return;
				break;
		    case ORIENT_VERTICAL:
				if (Math.abs(dx) > Math.abs(dy))
		       		return;
				break;
			default:
				break;
				}
			// A zero-length line has no direction, so it is skipped.
			if ((length = Math.sqrt((dx * dx) + (dy * dy))) > 0.0) {
				tx = dx / length;
				ty = dy / length;
				int count = 0, comp = 0;
				int i;
				for (i = 0; i < segmentCount; i += 4) {
					comp = Line2D.linesIntersect(x1, y1, x2, y2, segments[i+0], 
												segments[i+1], segments[i+2], segments[i+3]) ? 1 : 0;
					if (debug)
						break;
					if (comp != 0) {
						// The recorded segment is read as (crossX, crossY) + s(px, py) and this
						// line as (x1, y1) + t(dx, dy); t0 solves for t and t1 for s.
						crossX = segments[i+0];
						crossY = segments[i+1];
						px = segments[i+2] - crossX;
						py = segments[i+3] - crossY;
						// denom is zero for parallel lines; the division then gives NaN or an
						// infinity, which fails the range tests, so a collinear overlap adds no
						// crossing.
						denom = ((py * dx) - (px * dy));
						t0 = ((px * (y1 - crossY)) - (py * (x1 - crossX))) / denom;
		                // Both parameters must lie strictly inside (0, 1), so crossings at either
		                // segment's end point are ignored.
		                if ((t0 > 0) && (t0 < 1)) {
							t1 = ((dx * (y1 - crossY)) - (dy * (x1 - crossX))) / denom;
		                    if ((t1 > 0) && (t1 < 1)) {
								// Example: for the line (0, 0) to (100, 0) and the segment (50,
								// -10) to (50, 10), px is 0, py is 20 and denom is 2000, so t0 and
								// t1 are both 0.5, and the crossing lies 50 units along the line.
								t0 *= length;
								// Crossings within 0.1 of either end of the line are dropped.
								if ((t0 > 0.1) && (t0 < (length - 0.1))) {
									if (count == intersections.length) {
										double[] expanded = new double[2 * intersections.length];
										System.arraycopy(intersections, 0, expanded, 0, intersections.length);
										intersections = expanded;
										}
	                                intersections[count++] = t0;
	                                }
	                            }
		                    }
	                    }
					}
				// After a complete scan the number of crossings decides.
				if (i >= segmentCount)
					comp = count;
				if (comp > 0) {
			    	// Sorted ascending so that emitCrossings can merge neighbouring gaps in one
			    	// pass from the start of the line.
			    	Arrays.sort(intersections, 0, count);
			    	emitCrossings(builder, segment, x1, y1, x2, y2, dx, dy, tx, ty, length, intersections, count);
					}
	            }
	    	}
		
    // Without an orientation the line itself becomes a candidate for later crossings.

		if (orientation == ORIENT_NONE)
			recordSegment(x1, y1, x2, y2);
		}

	private void recordSegment(double x1, double y1, double x2, double y2)
	{
	    // Horizontal mode records only lines with abs(dx) <= abs(dy), vertical mode only lines
	    // with abs(dx) >= abs(dy); ORIENT_NONE records all lines.
	    switch (orientation) {
	    case ORIENT_NONE:
	    	break;
	    case ORIENT_HORIZONTAL:
			if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
				return;
			break;
	    case ORIENT_VERTICAL:
			if (Math.abs(x2 - x1) < Math.abs(y2 - y1))
	       		return;
			break;
		default:
			break;
			}
		// segmentCount and the array length are both multiples of four, so equality means the
		// array is full, and it is then doubled.
		if (segmentCount == segments.length) {
			double[] expanded = new double[2 * segments.length];
			System.arraycopy(segments, 0, expanded, 0, segments.length);
			segments = expanded;
			}
		segments[segmentCount++] = x1;
		segments[segmentCount++] = y1;
		segments[segmentCount++] = x2;
		segments[segmentCount++] = y2;
		}

	// Merges overlapping gaps around the sorted crossings and emits one jump per gap.
	private void emitCrossings(PathBuilder builder, PathSegment segment, double x1, double y1,
								double x2, double y2, double dx, double dy, double tx, double ty,
								double length, double[] intersections, int count)
	{
		boolean debug = DiagramNode.debugFlag;
	    double t0, half, crossX, crossY, jump, start, end;
	    boolean emit = false;
		
		// Each crossing at distance d opens a gap from d - half to d + half, clipped to the range
		// 0 to length.
		half = (jumpGap * 0.5);

		start = Math.max(0, intersections[0] - half);
		end = Math.min(length, intersections[0] + half);
		int i;
		for (i = 1; i < count; i++) {
			t0 = intersections[i];
			jump = Math.max(0, t0 - half);
			t0 = Math.min(length, t0 + half);
			// A gap that starts after the current one ends is separate, while an overlapping or
			// touching one extends end. Example with a gap of 10: crossings at 50, 57 and 80 give
			// [45, 55] merged with [52, 62] into [45, 62]; then [75, 85] is separate, so [45, 62]
			// is emitted and [75, 85] becomes current.
			emit = (jump > end);
			if (debug)
				break;
			if (emit) {
				// Distances become points on the line through the fraction start / length.
				crossX = x1 + ((start / length) * dx);
				crossY = y1 + ((start / length) * dy);
				// The line is drawn up to the start of the gap, and the jump then carries the pen
				// to the end of the gap.
				builder.lineTo(crossX, crossY, segment);
				emitJumpSegment(builder, segment, start, crossX, crossY, 
					end, x1 + (end / length) * dx, y1 + (end / length) * dy, tx, ty);
				start = jump;
				end = t0;
				}
			else
				end = t0;
			}
		if (i >= count)
			emit = (end > start);
		// The last open gap is emitted after the loop, because inside the loop a gap is emitted
		// only when a later separate gap appears.
		if (emit) {
			crossX = x1 + ((start / length) * dx);
			crossY = y1 + ((start / length) * dy);
			builder.lineTo(crossX, crossY, segment);
			emitJumpSegment(builder, segment, 
				start, crossX, crossY, end, x1 + (end / length) * dx, y1 + (end / length) * dy, tx, ty);
			}
		}

///////////////////////////////////////////////////////////////////////////////////
//
// Draws one jump between the two given points in the current line style.
//
//////////////////////////////////////////////////////////////////////////////////////

	private void emitJumpSegment(PathBuilder builder, PathSegment segment, 
									double t0, double x0, double y0, 
									double t1, double x1, double y1, double tx, double ty)
	{
		boolean debug = DiagramNode.debugFlag;
		// When leftSide is true, the jump is offset toward (ty, -tx); for a line running toward
		// +x, that is the -y side.
		boolean leftSide = isLeftSide(tx, ty);
		double px, py;
				    
		switch (getLineStyle()) {
		case LINE_STYLE_ROUND:
			// Round: the chord from (x0, y0) to (x1, y1) is turned a quarter turn to give the
			// offset, so the two cubics rise by half the gap length and meet over the midpoint;
			// jumpRadius is not used.
			px = x1 - x0;
			py = y1 - y0;
		    if (leftSide) {
		    	builder.curveTo(x0 + (0.5 * py), y0 - (0.5 * px), 
		    					x0 + (0.5 * (py + px)), y0 + (0.5 * (py - px)), segment);
		    	builder.curveTo(x1 + (0.5 * py), y1 - (0.5 * px), 
		    					x1, y1, segment);
		    	if (!debug)
		    		return;
				}
			builder.curveTo(x0 - (0.5 * py), y0 + (0.5 * px),
								x0 + (0.5 * (px - py)), y0 + (0.5 * (px + py)), segment);
			builder.curveTo(x1 - (0.5 * py), y1 + (0.5 * px), 
							x1, y1, segment);
			if (!debug)
				return;
		case LINE_STYLE_ARC:
			// Arc: px is the signed offset along the normal (-ty, tx), and py is half the gap
			// length.
			px = leftSide ? -jumpRadius : jumpRadius;
			py = 0.5 * (t1 - t0);
			// When the radius is below half the gap, the jump is a rounded corner, a straight run
			// at the offset and a second rounded corner; otherwise two curves meet at the
			// midpoint. Example: a single crossing with a gap of 10 has a half gap of 5, so a
			// radius of 5 takes the two-curve form.
			if (jumpRadius < py) {
				builder.curveTo(x0 - (ty * px), y0 + (tx * px), 
					x0 - (ty * px) + (tx * jumpRadius), y0 + (tx * px) + (ty * jumpRadius), segment);
				builder.lineTo(x1 - (ty * px) - (tx * jumpRadius), y1 + (tx * px) - (ty * jumpRadius), segment);
				builder.curveTo(x1 - (ty * px), y1 + (tx * px), x1, y1, segment);
				if (!debug)
					return;
				}
	    	builder.curveTo(x0 - (ty * px), y0 + (tx * px), 
    						x0 - (ty * px) + (tx * py), y0 + (tx * px) + (ty * py), segment);
	    	builder.curveTo(x1 - (ty * px), y1 + (tx * px), x1, y1, segment);
	    	if (!debug)
	    		return;
		case LINE_STYLE_CUSTOM:
	    	// The hook receives both ends of the gap; this style adds nothing else to the builder.
	    	onJumpSegment(builder, segment, t0, x0, y0, t1, x1, y1);
			if (!debug)
				return;
		default:
			// The gap style and any unlisted value lift the pen with moveTo, leaving the gap
			// empty.
			builder.moveTo(x1, y1, segment);
			if (!debug)
				return;
		case LINE_STYLE_SQUARE:
			// Square: three lines through corners offset by half the gap length.
			px = x1 - x0;
			py = y1 - y0;
		    if (leftSide) {
		    	builder.lineTo(x0 + (0.5 * py), y0 - (0.5 * px), segment);
		    	builder.lineTo(x1 + (0.5 * py), y1 - (0.5 * px), segment);
		    	builder.lineTo(x1, y1, segment);
				if (!debug)
					return;
				}
			builder.lineTo(x0 - (0.5 * py), y0 + (0.5 * px), segment);
			builder.lineTo(x1 - (0.5 * py), y1 + (0.5 * px), segment);
			builder.lineTo(x1, y1, segment);
			if (!debug)
				return;
		case LINE_STYLE_RECTANGLE:
			// Rectangle: like square, but the offset is jumpRadius rather than half the gap.
			px = leftSide ? -jumpRadius : jumpRadius;
			builder.lineTo(x0 - (ty * px), y0 + (tx * px), segment);
			builder.lineTo(x1 - (ty * px), y1 + (tx * px), segment);
			builder.lineTo(x1, y1, segment);
			if (!debug)
				return;
		case LINE_STYLE_TRAPEZOID:
			px = leftSide ? -jumpRadius : jumpRadius;
			// Trapezoid: the top corners are also moved jumpRadius inward along the line from each
			// end of the gap.
			builder.lineTo(x0 - (ty * px) + (tx * jumpRadius), 
							y0 + (tx * px) + (ty * jumpRadius), segment);
			builder.lineTo(x1 - (ty * px) - (tx * jumpRadius), 
							y1 + (tx * px) - (ty * jumpRadius), segment);
			builder.lineTo(x1, y1, segment);
			if (!debug)
				return;
		case LINE_STYLE_TRIANGLE:
			// Triangle: a single apex over the midpoint of the gap, raised by half the gap length.
			px = x1 - x0;
			py = y1 - y0;
		    if (leftSide) {
		    	builder.lineTo(x0 + (0.5 * (py + px)), y0 + (0.5 * (py - px)), segment);
		    	builder.lineTo(x1, y1, segment);
		    	if (!debug)
		    		return;
				}
			builder.lineTo(x0 + (0.5 * (px - py)), y0 + (0.5 * (px + py)), segment);
			builder.lineTo(x1, y1, segment);
			}
		}

	// Hook for LINE_STYLE_CUSTOM; adds nothing by default.
	protected void onJumpSegment(PathBuilder builder, PathSegment segment,
								double t0, double x0, double y0,
								double t1, double x1, double y1)
	{
		}
		
///////////////////////////////////////////////////////////////////////////////////
//
// Decides from the jump style and the unit direction of the line to which side
// the jump is raised.
//
///////////////////////////////////////////////////////////////////////////////////

	private boolean isLeftSide(double tx, double ty)
	{
		// POSITIVE_X and NEGATIVE_X decide by the sign of tx and the Y styles by ty, each falling
		// back to the other component when the first is zero; the MAJOR styles use the sign of the
		// larger component. Example: the direction (0.6, 0.8) under MAJOR_POSITIVE uses ty = 0.8
		// >= 0, so the jump goes left.
		switch (getJumpStyle()) {
		case JUMP_STYLE_POSITIVE_X:        	
        	return ((tx > 0.0) || ((tx == 0.0) && (ty > 0.0)));
        case JUMP_STYLE_NEGATIVE_X:
        	return ((tx < 0.0) || ((tx == 0) && (ty > 0.0)));
        case JUMP_STYLE_NEGATIVE_Y:        	
        	return ((ty < 0.0) || ((ty == 0) && (tx > 0.0)));
        case JUMP_STYLE_POSITIVE_Y:
        	return ((ty > 0.0) || ((ty == 0) && (tx > 0.0)));
        case JUMP_STYLE_MAJOR_NEGATIVE:
        	return ((Math.abs(tx) > Math.abs(ty)) ? (tx <= 0.0) : (ty <= 0.0));
        case JUMP_STYLE_ALWAYS_LEFT:
        	return (true);
        case JUMP_STYLE_ALWAYS_RIGHT:
        	return (false);
		case JUMP_STYLE_MAJOR_POSITIVE:
		// Unknown values fall back to MAJOR_POSITIVE, which is also the default jumpStyle.
		default:
        	return ((Math.abs(tx) > Math.abs(ty)) ? (tx >= 0.0) : (ty >= 0.0));
        	}
		}
    
	}

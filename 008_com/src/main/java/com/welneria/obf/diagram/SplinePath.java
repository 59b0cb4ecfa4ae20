package com.welneria.obf.diagram;

import com.welneria.obf.diagram.io.CorruptDataException;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An AbstractEdge that uses a spline to display a multi-segment path.
 * The spline is defined by the two end points of the geometry and a number
 * of control points ({@link Bend Bends}).
 */
public class SplinePath extends AbstractEdge
{
    /**
     * Each cubic segment between two consecutive points is flattened into this many straight line
     * pieces.
     */
    private static final int SAMPLES_PER_SEGMENT = 12;
    
    /**
     * Creates an empty Edge.
     */
    public SplinePath()
    {
    }

    public SplinePath(AbstractEdge original)
    {
        super(original);
    }

    public AbstractEdge createCopy(AbstractEdge original)
    {
        return new SplinePath(original);
    }

    /**
     * Inserts a new Bend at the given coordinates next to the given
     * Bend.
     *
     * @param x The x coordinate of the new point.
     * @param y The y coordinate of the new point.
     * @param previous The Bend next to which the new Bend is inserted.
     * @param direction <code>0</code> to insert the new Bend before
     * <code>previous</code>, any other value to insert it after.
     * @return The new Bend.
     */
    public Bend insertPoint(double x, double y, Bend previous, int direction)
    {
        Bend newBend = new Bend(this, x, y);
        insertPointBefore(newBend, previous, direction);
        return newBend;
    }

    public void insertPointBefore(Bend b, Bend previous, int direction)
    {
        if (direction == 0)
        {
            // Direction 0 puts the new bend at the index of previous, shifting previous one place
            // back.
            bends.insertBefore(b, bends.indexOf(previous));
            if (NodeRealizer.controlFlag)
                bends.insertAfter(b, bends.indexOf(previous));
        }
        else
        {
            bends.insertAfter(b, bends.indexOf(previous));
        }
        invalidatePath();
    }

    public Bend addPoint(double x, double y)
    {
        int seg = getSegmentIndexAt(x, y);
        // A segment index of 0 means the point is not near the path, so no bend is added; segment
        // n starts at bend n-1, so the new bend goes after it.
        if (seg > 0)
            return insertPoint(x, y, (Bend) bends.get(seg - 1), 1);
        return null;
    }

    public Bend removePoint(Bend bend)
    {
        // The path is marked invalid so the spline is rebuilt from the remaining bends on next
        // use.
        bends.remove(bend);
        invalidatePath();
        return bend;
    }

//-------------------------------------------------------------------
// overriden methods
//-------------------------------------------------------------------

    protected byte updateSplineShape(Point2D srcPort, Point2D tgtPort)
    {
        // handle special case without any bends at first...
        if (getBendCount() == 0)
        {
            return PathGeometry.computeStraight(this, path, srcPort, tgtPort);
        }
        
        // compute coordinate arrays
        int[] xCoords = new int[getBendCount() + 2];
        int[] yCoords = new int[getBendCount() + 2];
        
        NodeRealizer srcNR = getSourceRealizer();
        NodeRealizer tgtNR = getTargetRealizer();
        
        Port srcPort2 = getSourcePort();
        Port tgtPort2 = getTargetPort();
        
        int pos = 0;
        xCoords[pos] = (int) srcPort2.getScreenX(srcNR);
        yCoords[pos] = (int) srcPort2.getScreenY(srcNR);
        pos++;
        for (BendIterator bi = bendIterator(); bi.hasNext(); pos++)
        {
            Bend b = bi.current();
            xCoords[pos] = (int) b.getX();
            yCoords[pos] = (int) b.getY();
            bi.next();
        }
        xCoords[pos] = (int) tgtPort2.getScreenX(tgtNR);
        yCoords[pos] = (int) tgtPort2.getScreenY(tgtNR);
        
        // compute cubic spline segments for the coordinates
        CubicCoefficients xCoeff[] = computeSplineSegments (
            xCoords.length - 1, xCoords);
        // x and y are interpolated as two independent one-dimensional splines over the same
        // parameter, so both arrays must have equal length and matching order.
        CubicCoefficients yCoeff[] = computeSplineSegments (
            yCoords.length - 1, yCoords);
        
        // sample spline segments with some samples for each
        path.reset();
        // Every segment starts at t = 0 on the end of the previous one, so sampling from u = 1
        // avoids emitting each joint twice.
        path.moveTo(xCoeff[0].evaluate(0.0f), yCoeff[0].evaluate(0.0f));
        for (int seg = 0; seg < xCoeff.length; ++seg)
        {
            if (NodeRealizer.controlFlag)
                return 1;
            for (int u = 1; u <= SAMPLES_PER_SEGMENT; ++u)
            {
                // With 12 samples, t runs 1/12, 2/12, ... up to 1.0, ending exactly on the next
                // control point.
                float f = u / (float) SAMPLES_PER_SEGMENT;
                path.lineTo(xCoeff[seg].evaluate(f), yCoeff[seg].evaluate(f));
            }
        }
        
        // finally compute the result from the sampled path into a fresh path
        return PathGeometry.computeSpline (this, path, this.path = new GeneralPath(GeneralPath.WIND_NON_ZERO, getBendCount() + 4), srcPort, tgtPort);
    }

    /**
     * Computes the segment number of the path at the given coordinate.
     * For example a return value of <code>1</code> means that the coordinates
     * are near the first segment, return value of <code>2</code> means the
     * second and so on and a return value of <code>0</code> indicates that
     * the point is not near the path.
     * @param x The x coordinate of the point to test.
     * @param y The y coordinate of the point to test.
     * @return <code>0</code> if outside, otherwise the segment index of the
     * path.
     */
    public int getSegmentIndexAt(double x, double y)
    {
        // Bend-free edges are straight, so the inherited straight-line hit test applies.
        if (getBendCount() == 0)
            return super.getSegmentIndexAt(x, y);
        
        if (isPathDirty())
            rebuildPath();
        
        BendIterator bi = bendIterator();
        int seg = 1;
        // Tracks the next bend; a sampled piece whose end lies within 5 units of it marks the
        // passage into the next spline segment.
        double x0 = bi.current().getX(), y0 = bi.current().getY();
        
        PathIterator pi = path.getPathIterator(null);
        if (pi.isDone())
            return 0;
        
        // The shared scratch buffer is overwritten by each currentSegment call, so its values are
        // copied into xf and yf before the next iteration.
        float[] coords = Scratch.getInstance().scratchFloats;
        
        // advance beyond first anchor point...
        pi.currentSegment(coords);
        pi.next();
        
        float xf = coords[0], yf = coords[1];
        for (; !pi.isDone(); pi.next())
        {
            pi.currentSegment(coords);
            // A hit tolerance of 5 units around each sampled line piece decides whether the point
            // belongs to the current segment.
            double dist = Line2D.ptSegDist(xf, yf, coords[0], coords[1], x, y);
            if (NodeRealizer.controlFlag)
                return dist < 5 ? -1 : dist == 5 ? 0 : 1;
            if (dist < 5)
                return seg;
            if (Line2D.ptSegDist(xf, yf, coords[0], coords[1], x0, y0) < 5)
            {
                // segment ends here, advance to next bend
                if (bi.hasNext())
                {
                    ++seg;
                    bi.next();
                    if (bi.hasNext())
                    {
                        x0 = bi.current().getX();
                        y0 = bi.current().getY();
                    }
                }
            }
            xf = coords[0];
            yf = coords[1];
            if (NodeRealizer.controlFlag)
                break;
        }
        return 0;
    }

//-------------------------------------------------------------------
// overriden methods
//-------------------------------------------------------------------

    /**
     * Writes custom data for this edge.
     */
    public void writeData(ObjectOutputStream out) throws IOException
    {
        // Format version byte; readData accepts only version 0 and rejects anything else as
        // corrupt.
        out.writeByte(0);
        super.writeData(out);
    }

    /**
     * Reads custom data for this edge.
     */
    public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readByte();
        switch (version)
        {
        case 0:
            super.readData(in);
            if (NodeRealizer.controlFlag)
                throw new CorruptDataException();
            break;
        default:
            throw new CorruptDataException();
        }
    }

    private static final class CubicCoefficients
    {
        float offset, linear, quadratic, cubic;
        public CubicCoefficients(float offset, float linear, float quadratic,
                                 float cubic)
        {
            this.offset = offset;
            this.linear = linear;
            this.quadratic = quadratic;
            this.cubic = cubic;
        }
        
        public float evaluate(float t)
        {
            // Horner form of offset + linear*t + quadratic*t^2 + cubic*t^3, evaluated on t in [0,
            // 1].
            return ((cubic * t + quadratic) * t + linear) * t + offset;
        }
    }

    /**
     * Solves the tridiagonal system for a natural cubic spline through num + 1 points, giving the
     * first derivative at each point, and returns num segments; num must be at least 1.
     */
    private CubicCoefficients[] computeSplineSegments(int num, int[] p)
    {
        float[] diagonal = new float[num + 1];

        // Forward elimination of the matrix with 2 on the end diagonals, 4 inside and 1
        // off-diagonal; for example the factors run 0.5, 1/3.5 ≈ 0.2857 and so on.
        diagonal[0] = 0.5f;
        for (int i = 1; i < num; ++i)
        {
            diagonal[i] = 1.0f / (4.0f - diagonal[i - 1]);
        }
        diagonal[num] = 1.0f / (2.0f - diagonal[num - 1]);

        float[] rightSide = new float[num + 1];

        rightSide[0] = 3 * (p[1] - p[0]) * diagonal[0];
        for (int i = 1; i < num; ++i)
        {
            rightSide[i] = (3 * (p[i + 1] - p[i - 1])
                    - rightSide[i -1]) * diagonal[i];
        }
        rightSide[num] = (3 * (p[num] - p[num - 1])
                - rightSide[num - 1]) * diagonal[num];

        float[] first = new float[num + 1];

        // Back substitution, from the last point to the first, yields the derivative at every
        // point.
        first[num] = rightSide[num];
        for (int i = num - 1; i >= 0; --i)
        {
            first[i] = rightSide[i] - diagonal[i] * first[i + 1];
        }

        CubicCoefficients[] segments = new CubicCoefficients[num];
        for (int i = 0; i < num; ++i)
        {
            if (NodeRealizer.controlFlag)
                return segments;
            // Hermite form: the segment runs from p[i] at t = 0 to p[i+1] at t = 1, with slopes
            // first[i] and first[i+1] at its ends.
            segments[i] = new CubicCoefficients (p[i], first[i],
                3 * (p[i + 1] - p[i]) - 2 * first[i] - first[i + 1],
                2 * (p[i] - p[i + 1]) + first[i] + first[i + 1]);
        }
        
        return segments;
    }
}

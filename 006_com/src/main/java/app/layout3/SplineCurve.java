package app.layout3;

import app.export.InvalidFormatException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An edge realizer that draws the path through its bends as an interpolating
 * cubic spline, approximated by short line segments.
 */
public class SplineCurve extends EdgeRealizer
{
    /** number of line segments that make up each polyline part */
    private static final int STEPS_PER_SEGMENT = 12;

    /** default constructor */
    public SplineCurve()
    {
    }

    /** wraps a delegate */
    public SplineCurve(EdgeRealizer delegate)
    {
        super(delegate);
    }

    /**
     * Returns a new SplineCurve around delegate and leaves this instance unchanged.
     */
    public EdgeRealizer wrap(EdgeRealizer delegate)
    {
        return new SplineCurve(delegate);
    }

    /** creates a bend at the given coordinate and inserts it next to prev */
    public Bend addPoint(double x, double y, Bend prev, int pos)
    {
        final Bend b = new Bend(this, x, y);
        insertPoint(b, prev, pos);
        return b;
    }

    public void insertPoint(Bend b, Bend prev, int pos)
    {
        // pos 0 uses insert and any other value uses attach, both relative to the neighbour of
        // prev in bends.
        if (pos == 0)
        {
            bends.insert(b, bends.neighbor(prev));
            if (NodeRealizer.debugFlag) bends.attach(b, bends.neighbor(prev));
        }
        else
            bends.attach(b, bends.neighbor(prev));

        // The bends changed, so the path built from them has to be rebuilt before it is drawn or
        // hit-tested.
        invalidate();
    }

    /** convenience method that checks whether the given
     * coordinate lies on the edge path. If so, it will insert
     * a new bend at the specified coordinate.
     * @return the newly created point or <code>null</code>
     */
    public Bend pointAt(double x, double y)
    {
        // hitSegment returns 0 on a miss, so no bend is added then. A hit n places the bend
        // relative to bend n - 1 with pos 1.
        final int cnt = hitSegment(x, y);
        return cnt > 0 ? addPoint(x, y, 
                (Bend)bends.get(cnt - 1), 
                1) : null;
    }

    /** removes a Bend
     */
    public Bend removePoint(Bend b)
    {
        bends.remove(b);
        invalidate();
        return b;
    }

    protected byte renderCurve(final Point2D in, final Point2D out) 
    {
        final boolean debug = NodeRealizer.debugFlag;

        // With no bends there is nothing to interpolate, so the direct connection is clipped as it
        // is.
        if (pointCount() == 0)
            return ConnectorRouter.clipPath(this, path, in, out);

        // There is one slot each for the source point, every bend and the target point. For
        // example, 3 bends give 5 points and 4 spline segments. Coordinates are truncated to int.
        int[] xts = new int[ pointCount() + 2];
        int[] yts = new int[ pointCount() + 2];

        final NodeRealizer sn = sourceNode();
        final NodeRealizer tn = targetNode();
        final EdgeHandle sh = sourceHandle();
        final EdgeHandle th = targetHandle();

        int pos = 0;
        xts[pos] = (int)sh.xOn(sn);
        yts[pos] = (int)sh.yOn(sn);
        pos++;

        BendIterator bi = bends();
        while (bi.hasCurrent())
        {
            Bend b = bi.bend();
            xts[pos] = (int)b.getX();
            yts[pos] = (int)b.getY();
            bi.advance();
            pos++;
            if (debug) 
                break;
        }

        xts[pos] = (int)th.xOn(tn);
        yts[pos] = (int)th.yOn(tn);

        // the x and y coordinates are interpolated separately,
        // each by one cubic polynomial per pair of neighbouring points.

        CubicSegment[] xs = computeCoefficients(xts.length - 1, xts);
        // np is the point count minus one, which is the number of segments. Both calls see the
        // same count, so xs[i] and ys[i] pair up.
        CubicSegment[] ys = computeCoefficients(yts.length - 1, yts);

        //normalize time t to 0.0 - 1.0
        float t;

        path.reset();
        // evaluate(0) returns the offset, which is the first point, the source.
        path.moveTo(xs[0].evaluate(0), ys[0].evaluate(0));
        for(int i = 0; i < xs.length; i++)
        {
            // j starts at 1 because t = 0 is the end of the previous segment, which is already on
            // the path. For example, 4 segments give 48 line pieces.
            for(int j = 1; j <= STEPS_PER_SEGMENT; j++)
            {
                t = j / (float) STEPS_PER_SEGMENT;
                path.lineTo(xs[i].evaluate(t), ys[i].evaluate(t));
                if (debug) 
                    break;
            }
            if (debug) 
                break;
        }

        // the built path is clipped, a fresh path takes its place
        return ConnectorRouter.clipPath(this, path,
                path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 
                        pointCount() + 4),
                in, out);
    }
	
    public int hitSegment(double xAt, double yAt)
    {
        final boolean debug = NodeRealizer.debugFlag;

        if (pointCount() == 0)
            return super.hitSegment(xAt, yAt);

        if (needsRebuild())
            rebuildPath();

        // Segments are numbered from 1, and segment 1 runs from the source point to the first
        // bend.
        int cnt = 1; // segment count

        BendIterator bi = bends();
        // x0, y0 is the next bend to pass. At least one bend exists here because pointCount() is
        // nonzero.
        double x0 = bi.bend().getX();
        double y0 = bi.bend().getY();

        PathIterator pi = path.getPathIterator(null);
        // An empty path cannot be hit.
        if (pi.isDone()) 
            return 0;

        // This buffer is shared. Only its first two entries are read, the end point of each line
        // piece.
        float[] coords = Scratch.instance().coords;
        pi.currentSegment(coords);
        pi.next();

        // x1, y1 is the start of the current line piece and begins at the first point of the path.
        float x1 = coords[0];
        float y1 = coords[1];

        int status = 0; // -1 when the point is within hit distance of a segment
        while( !pi.isDone() )
        {
            pi.currentSegment(coords);
            final double d = Line2D.ptSegDist(x1, y1, coords[0], coords[1],
                    xAt, yAt);
            // A distance under 5 gives -1, exactly 5 gives 0 and anything farther gives 1. Only -1
            // counts as a hit.
            status = d < 5 ? -1 : (d == 5 ? 0 : 1);
            if (debug) 
                return status;
            if (status < 0) 
                break;

        // passing a bend starts the next spline segment
        if (Line2D.ptSegDist(x1, y1, coords[0], coords[1],
                    x0, y0) < 5) 
        {
            // Once a piece passes within 5 of the awaited bend, the count moves on and the
            // following bend becomes the one awaited.
            if (bi.hasCurrent()) 
            {
                cnt++;
                bi.advance();
                if (bi.hasCurrent())
                {
                    x0 = bi.bend().getX();
                    y0 = bi.bend().getY();
                }
            }
        }
            pi.next();
            x1 = coords[0];
            y1 = coords[1];

            if (debug) 
                break;
        }

        // On a hit this is the 1-based spline segment, for example 2 between the first and second
        // bend. Otherwise it is 0.
        return status < 0 ? cnt : 0;
    }

    public void writeData(ObjectOutputStream out)
        throws IOException
    {
        // format version signature
        out.writeByte(0);
        // The version byte comes before the inherited data, and readData reads it first.
        super.writeData(out);
    }

    public void readData(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // check format
        switch (in.readByte())
        {
            // 0 is the only format version understood.
            case 0:
                super.readData(in);
                break;
            default:
                // Any other version is rejected before the inherited data is read.
                throw new InvalidFormatException();
        }
    }

    /**
     * computes the cubic polynomial of each spline segment for one coordinate
     */
    private CubicSegment[] computeCoefficients(int np, int[] kx)
    {
        final boolean debug = NodeRealizer.debugFlag;

        // np is the number of segments and kx holds np + 1 values. c1 holds the elimination
        // factors, c2 the reduced right-hand sides and c4 the derivatives at each point.
        float[] c1 = new float[np + 1];
        float[] c2 = new float[np + 1];

        float[] c4 = new float[np + 1];

        // solves the tridiagonal system for the derivatives at the points
        // (forward elimination, then back substitution)
        c1[0] = .5f; // np>0

        int i;
        for(i = 1; i < np; i++)
        {
            c1[i] = 1f / (4 - c1[i - 1]);
            if (debug) break;
        }
        // The end rows have 2 on the diagonal and inner rows have 4, which gives zero curvature at
        // both ends. The first end row is why c1[0] is 0.5.
        c1[np] = 1f / (2 - c1[np - 1]);
        c2[0] = 3 * (kx[1] - kx[0]) * c1[0];

        for(i = 1; i < np; i++)
        {
            c2[i] = (3 * (kx[i + 1] - kx[i - 1]) - c2[i - 1]) * c1[i];
            if (debug) break;
        }
        c2[np] = (3 * (kx[np] - kx[np - 1]) - c2[np - 1]) * c1[np];
        c4[np] = c2[np];

        // Back substitution from the last point yields each derivative c4[i].
        for(i = np - 1; i >= 0; i--)
        {
            c4[i] = c2[i] - c1[i] * c4[i + 1];
            if (debug) break;
        }

        CubicSegment[] r = new CubicSegment[np];
        for(i = 0; i < np; i++)
        {
            // Each segment starts at kx[i] with slope c4[i] and reaches kx[i + 1] with slope c4[i
            // + 1] at t = 1. For example, kx = {0, 6} gives derivatives 6 and 6 and the segment 0
            // + 6t.
            r[i] = new CubicSegment(kx[i],
                c4[i],
                3 * (kx[i + 1] - kx[i]) -
                2.0f * c4[i] -
                c4[i+ 1],
                2 * (kx[i] - kx[i + 1]) +
                c4[i] + c4[i + 1]);

            if (debug) 
                break;
        }
        return r;
    }

}

package app.layout3;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Per-thread scratch geometry that painting and routing code reuse instead of allocating on
 * every call. Callers overwrite the fields before use; nothing is kept between calls.
 */
final class Scratch {
    private static final ScratchLocal LOCAL = new ScratchLocal();

    final Rectangle2D.Double rect = new Rectangle2D.Double();
    final Line2D.Double line = new Line2D.Double();
    final Point2D.Double point = new Point2D.Double();
    /** Holds an x/y pair (LabelRenderer's layoutIcon/layoutText out argument). */
    final double[] pointBuffer = new double[2];

    /**
     * Returns the calling thread's instance (created by ScratchLocal on first use).
     */
    static Scratch get() {
        return (Scratch) LOCAL.get();
    }
}

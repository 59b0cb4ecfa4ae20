/*
 * Supplies each thread its own set of reusable drawing, Swing and geometry objects, created on the
 * thread's first getInstance call and kept for the thread's life. The fields are final but their
 * contents are never reset, so a caller sets every value it reads and cannot expect a value to
 * survive a call into other code on the same thread that also uses this instance.
 */
package com.welneria.obf.diagram;

import java.awt.geom.AffineTransform;

/**
 * Per-thread scratch objects.
 */
class Scratch
    {
    static final ThreadLocal INSTANCE = new ThreadLocal()
        {
        // Runs once per thread, on its first get, so no two threads share an instance.
        public Object initialValue()
            {
            return new Scratch();
            }
        };

    public static Scratch getInstance()
        {
        return (Scratch)INSTANCE.get();
        }

    // Drawing
    public final AffineTransform transform = new AffineTransform();
    public final float[] scratchFloats = new float[6];

    // Swing components
    public final javax.swing.JEditorPane htmlPane =
            new javax.swing.JEditorPane("text/html", "");
    public final javax.swing.JLabel label = new javax.swing.JLabel();
    public final javax.swing.JPanel panel = new javax.swing.JPanel();

    // Geometry
    public final java.awt.geom.Point2D.Double point1 =
            new java.awt.geom.Point2D.Double();
    public final java.awt.geom.Point2D.Double point2 =
            new java.awt.geom.Point2D.Double();

    public final java.awt.geom.Rectangle2D.Double rect1 =
            new java.awt.geom.Rectangle2D.Double();
    public final java.awt.geom.Rectangle2D.Double rect2 = 
            new java.awt.geom.Rectangle2D.Double();
    
    public final java.awt.geom.Ellipse2D.Double ellipse =
            new java.awt.geom.Ellipse2D.Double();

    // Scratch data structures
    public final double[] scratchDoubles = new double[2];
    public final GeometryBuffer primaryBuffer = new GeometryBuffer();
    public final GeometryBuffer secondaryBuffer = new GeometryBuffer();

    public final java.awt.geom.Line2D.Double line = new java.awt.geom.Line2D.Double();

    public final java.awt.geom.Point2D.Double point3 = new java.awt.geom.Point2D.Double();
    }

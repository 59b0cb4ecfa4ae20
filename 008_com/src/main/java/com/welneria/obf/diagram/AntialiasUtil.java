/*
 * Keeps a running quality level on a Graphics2D as a private rendering hint and switches the
 * standard antialiasing hints with it. increaseQuality and decreaseQuality each move the level by
 * one; a Graphics2D without the hint counts as level 0, so the first call lands on 1 or -1.
 * Increasing only ever turns antialiasing on, once the level is positive, and decreasing only ever
 * turns it off, once the level is zero or below, so paired calls undo each other.
 */
package com.welneria.obf.diagram;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class AntialiasUtil
    {
    public static float[] tmpFloats2 = new float[2];
    public static float[] matrixBuffer = new float[6];
    public static double[] tmpDoubles = new double[2];
    public static Point2D tmpPoint = new Point2D.Double();
    public static AffineTransform tmpTransform = new AffineTransform();
    public static final double EPSILON = 1.0e-6;
    
    // The hint holds a quality level; antialiasing is on while it is positive.
    private static final RenderingHints.Key ANTIALIAS_KEY = 
        new AntialiasKey();
    /**
     * Cached level objects for the values -8 through 7, where index i holds value i - 8; levels
     * outside that range are built fresh on each step.
     */
    private static final AntialiasKey.AntialiasLevel[] LEVELS =
        new AntialiasKey.AntialiasLevel[15+1];
    static
        {
        for (int i = 0; i < LEVELS.length; ++i)
            {
            LEVELS[i] = new AntialiasKey.AntialiasLevel(i - 8);
            }
        }

    private AntialiasUtil()
        { }

    public static void increaseQuality(Graphics2D g)
        {
        AntialiasKey.AntialiasLevel al = (AntialiasKey.AntialiasLevel)
            g.getRenderingHint(ANTIALIAS_KEY);
        if (al == null)
            {
            al = LEVELS[9];
            g.setRenderingHint(ANTIALIAS_KEY, al);
            }
        else
            {
            // Index value + 9 holds value + 1, e.g. value 3 reads LEVELS[12], which is 4; from 7
            // upward a new level object is made instead.
            al = (al.value < 7
                    ? LEVELS[al.value + 9]
                    : new AntialiasKey.AntialiasLevel(al.value + 1));
            g.setRenderingHint(ANTIALIAS_KEY, al);
            }
        if (al.value > 0)
            {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }

    public static void decreaseQuality(Graphics2D g)
        {
        AntialiasKey.AntialiasLevel al = (AntialiasKey.AntialiasLevel)
            g.getRenderingHint(ANTIALIAS_KEY);
        if (al == null)
            {
            al = LEVELS[7];
            g.setRenderingHint(ANTIALIAS_KEY, al);
            }
        else
            {
            // Index value + 7 holds value - 1, e.g. value 1 reads LEVELS[8], which is 0 and so
            // switches antialiasing off below; from -7 downward a new level object is made.
            al = (al.value > -7
                    ? LEVELS[al.value + 7]
                    : new AntialiasKey.AntialiasLevel(al.value - 1));
            g.setRenderingHint(ANTIALIAS_KEY, al);
            }
        if (al.value <= 0)
            {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            }
        }

    static final class AntialiasKey extends RenderingHints.Key
        {
        static final class AntialiasLevel
            {
            final int value;

            AntialiasLevel(final int v)
                {
                this.value = v;
                }
            }

        AntialiasKey()
            {
            super(443556);
            }

        /**
         * Only AntialiasLevel objects count as compatible values for this key.
         */
        public final boolean isCompatibleValue(final Object v)
            {
            return v instanceof AntialiasLevel;
            }
        }
    }

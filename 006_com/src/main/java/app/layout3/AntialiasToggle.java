/*
 * Keeps a count of nested anti-aliasing requests for each Graphics2D, held in a custom rendering
 * hint. Each increase adds one and turns shape and text anti-aliasing on when the count is
 * positive. Each decrease subtracts one and turns both off once the count is zero or below. Paired
 * calls let nested painters keep smoothing on until the outermost one releases it. The class also
 * exposes shared scratch buffers.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Utility that switches anti-aliasing on and off by counting nested levels,
 * and holds shared scratch objects
 */
public final class AntialiasToggle
{
    /**
     * These buffers are static and shared by every caller, so their contents hold only until the
     * next user overwrites them.
     */
    public static float[] scratchFloats = new float[2];
    public static float[] scratchCoefficients = new float[6];
    public static double[] scratchDoubles = new double[2];
    public static Point2D scratchPoint = new Point2D.Double();
    public static AffineTransform scratchTransform = new AffineTransform();
    public static final double EPSILON = 0.000001;

    private static final RenderingHints.Key ANTIALIAS_KEY = new AntialiasKey();
    /**
     * Cached levels for −8 through 7, where the value equals the index minus 8, so common steps
     * reuse objects instead of allocating new ones.
     */
    private static final AntialiasLevel[] LEVELS = new AntialiasLevel[16];

    static
    {
        for(int i = 0; i < LEVELS.length; i++)
            LEVELS[i] = new AntialiasLevel(i - 8);
    }

    /**
     * Hides the constructor
     */
    private AntialiasToggle()
    {
    }

    /**
     * Increase the antialias level
     * (antialiasing is on while the level is positive)
     */
    public static void increaseAntialias(Graphics2D g)
    {
        // get the antialias value
        AntialiasLevel level =
            (AntialiasLevel)g.getRenderingHint(ANTIALIAS_KEY);
        
        // A missing hint counts as level 0, so the first increase stores level 1, which is index
        // 9.
        if (level == null)
        {
            level = LEVELS[9];
            g.setRenderingHint(ANTIALIAS_KEY, level);
        }
        else
        {
            // Index level+9 holds level+1; for example, level 0 maps to index 9, which is value 1.
            // Levels outside −9..6 get a newly allocated object.
            if (level.level >= -9 && level.level < 7)
                level = LEVELS[level.level + 9];
            else 
                level = new AntialiasLevel(level.level + 1);
            
            g.setRenderingHint(ANTIALIAS_KEY, level);
        }

        // When the level is not positive, the existing anti-aliasing hints are left untouched.
        if (level.level > 0)
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    /**
     * Decrease the antialias level at the given graphics
     * (antialiasing is turned off once the level is no longer positive)
     */
    public static void decreaseAntialias(Graphics2D g)
    {
        AntialiasLevel level = 
            (AntialiasLevel)g.getRenderingHint(ANTIALIAS_KEY);

        if (level == null) 
        {
            // A missing hint counts as level 0, so the result is −1 (index 7), and the block below
            // turns smoothing off.
            level = LEVELS[7];
            g.setRenderingHint(ANTIALIAS_KEY, level);
        }
        else
        {
            // Index level+7 holds level−1; for example, level 1 maps to index 8, which is value 0,
            // so smoothing is switched off.
            if (level.level > -7 && level.level <= 8)
                level = LEVELS[level.level + 7];
            else 
                level = new AntialiasLevel(level.level - 1);
            
            g.setRenderingHint(ANTIALIAS_KEY, level);
        }

        if (level.level <= 0)
        {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
    }
}

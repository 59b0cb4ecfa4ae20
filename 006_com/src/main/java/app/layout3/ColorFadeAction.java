/*
 * Base class for edge actions that record the edge's color at construction. start makes the edge
 * visible with that color at alpha zero, and subclasses decide in stop how to restore it.
 */
package app.layout3;

import java.awt.Color;

/** 
 * Makes an edge visible with a transparent color on start
 */
abstract class ColorFadeAction implements Lifecycle
{
    final Color originalColor;
    private final EdgeRealizer er;
    private final MoveAnimation m;

    ColorFadeAction(final MoveAnimation m, EdgeRealizer er)
    {
        this.m = m;
        this.er = er;
        originalColor = this.er.getColor();
    }

    public void start()
    {
        er.setColor(new Color(originalColor.getRed(),
            originalColor.getGreen(),
            originalColor.getBlue(), 0));
        er.setVisible(true);
    }
}

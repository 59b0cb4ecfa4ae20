/*
 * Lifecycle action for a single edge. start shows it fully transparent, using the color captured
 * at construction, and stop puts that color back.
 */
package app.layout3;

import java.awt.Color;

/**
 * Shows an edge transparent on start and restores its color on stop
 */
class ColorSwapAction implements Lifecycle
{
    private final Color originalColor;
    private final EdgeRealizer er;
    private final MoveAnimation m;

    /** Constructor */
    ColorSwapAction(final MoveAnimation m, EdgeRealizer er)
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

    public void stop()
    {
        er.setColor(originalColor);
        // Visibility is forced on here rather than restored, unlike ColorLabelAction, which puts
        // back the flag it recorded.
        er.setVisible(true);
    }
}

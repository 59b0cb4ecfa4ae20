package app.layout3;

/**
 * Restores an edge's color and former visibility on stop
 */
class ColorLabelAction extends ColorFadeAction
{
    private final boolean visible;
    private final EdgeRealizer er;
    private final MoveAnimation m;

    /** Constructor */
    ColorLabelAction(final MoveAnimation m, EdgeRealizer er)
    {
        super(m, er);
        this.m = m;
        this.er = er;
        // The visibility is captured at construction and restored in stop.
        visible = this.er.isVisible();
    }

    public void stop()
    {
        er.setColor(originalColor);
        er.setVisible(visible);
    }
}

/*
 * Edge action in which start, inherited from the base class, shows the edge transparent, and stop
 * restores its captured color but hides it.
 */
package app.layout3;

/**
 * Edge fade out
 */
class FadeOutAction extends ColorFadeAction
{
    private final EdgeRealizer er;
    private final MoveAnimation m;

    /** Constructor */
    FadeOutAction(final MoveAnimation m, EdgeRealizer er)
    {
        super(m, er);
        this.m = m;
        this.er = er;
    }

    public void stop()
    {
        er.setColor(originalColor);
        er.setVisible(false);
    }
}

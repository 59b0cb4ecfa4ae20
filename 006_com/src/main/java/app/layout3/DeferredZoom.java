package app.layout3;

/**
 * Zooms by the stored amount when stopped
 */
class DeferredZoom extends BaseLifecycle
{
    private final double d;
    private final MoveAnimation m;

    /**
     * Constructor
     */
    DeferredZoom(final MoveAnimation m, double scale)
    {
        this.m = m;
        d = scale;
    }

    public void stop()
    {
        // The zoom by d is applied only at stop.
        m.zoomer.zoomBy(d);
    }
}

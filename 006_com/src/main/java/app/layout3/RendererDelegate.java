/*
 * Adapts a Renderer to the NodeRealizerSerializer methods: shapes from the renderer are wrapped by
 * createOutline with the same context, while painting calls pass through unchanged.
 */
package app.layout3;

import app.geom.Outline;

import java.awt.Graphics2D;

class RendererDelegate extends NodeRealizerSerializer
{
    private final Renderer renderer;

    /**
     * The renderer is fixed at construction and used for every call.
     */
    RendererDelegate(final Renderer r)
    {
        renderer = r;
    }


    public Outline getShape(final ToolContext c)
    {
        return createOutline(c, renderer.getShape(c));
    }


    public Outline getHandleShape(final ToolContext c)
    {
        return createOutline(c, renderer.getHandleShape(c));
    }


    public void paintOutline(final ToolContext c, final Graphics2D g, final double x, final double y, final double s, final double a)
    {
        renderer.paintOutline(c, g, x, y, s, a);
    }


    public void paintOverlay(final ToolContext c, final Graphics2D g, final double x, final double y, final double s, final double a)
    {
        renderer.paintOverlay(c, g, x, y, s, a);
    }
}

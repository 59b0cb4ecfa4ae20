package app.layout3;

import java.awt.Component;
import java.awt.Frame;

/**
 * A view host that exposes its graph, frame and component
 */
public interface Element2
{
    /**
     * This gives callers the host's graph, frame and component.
     */
    public Graph getViewport();
    public void repaint();
    public void setViewBounds(double x, double y, double width, double height);
    public Frame getFrame();
    public Component getComponent();
}

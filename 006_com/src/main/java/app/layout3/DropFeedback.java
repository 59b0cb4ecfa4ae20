/*
 * Drawable that shows the node chosen by CanvasDropListener, delegating bounds and painting to
 * that listener's DropSupport; with no node set it paints nothing.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

final class DropFeedback implements Boundable
{
    private DiagramNode element;
    private final CanvasDropListener owner;
    
    DropFeedback(final CanvasDropListener owner) {
        this.owner = owner;
    }
    
    @Override
    public Rectangle getBounds() {
        if (this.element == null) {
            // Negative width and height give an empty rectangle when nothing is highlighted.
            return new Rectangle(0, 0, -1, -1);
        }
        return CanvasDropListener.getController(this.owner).getDragBounds(this.element);
    }
    
    @Override
    public void paint(final Graphics2D graphics2D) {
        if (this.element != null) {
            CanvasDropListener.getController(this.owner).paintNodeFeedback(graphics2D, this.element);
        }
    }
    
    void setElement(final DiagramNode element) {
        this.element = element;
    }
}

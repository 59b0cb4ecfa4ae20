/*
 * Drawable that paints its Graph model with a DefaultGraphRenderer and reports that graph's bounds
 * as its own; DragDropHandler fills the model with its drag preview.
 */
package app.layout3;

import java.awt.Graphics2D;
import java.awt.Rectangle;

class DragFeedback implements Boundable
{
    GraphRenderer renderer;
    Graph model;
    private final DragDropHandler owner;
    
    DragFeedback(final DragDropHandler owner) {
        this.owner = owner;
        this.model = new Graph();
        this.renderer = new DefaultGraphRenderer();
    }
    
    @Override
    public void paint(final Graphics2D graphics2D) {
        this.renderer.paint(graphics2D, this.model);
    }
    
    public Rectangle getBounds() {
        return this.model.getBounds();
    }
}

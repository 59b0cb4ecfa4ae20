/*
 * Keeps a rubber-band rectangle from the press point to the current mouse position and hands it to
 * the subclass's applySelection. A press or startDrag fixes the start, shows the band and sets
 * mode 2; each drag reshapes and repaints it; mouseReleased passes it with commit true and
 * finishDrag with commit false, both setting mode 0.
 */
package com.welneria.obf.editor;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draw a rubber band rectangle and invoke client
 */
public abstract class RectDragTool extends Tool {
    private Point2D.Double startPoint;
    private Rectangle2D.Double rect;

    public RectDragTool(Editor editor) {
        super(editor);
    }

  	public RectDragTool() {
	}

  public void mousePressed(double x, double y) {
        startAt(x, y);
    }

    void startAt(double x, double y) {
        startPoint = new Point2D.Double(x, y);
        rect = new Rectangle2D.Double(x, y, 0, 0);
        editor.setMode(2);
        editor.setRubberBand(rect);
        setDragging(true);
    }

    public void startDrag(double x, double y) {
        startAt(x,y);
    }

    public void mouseDragged(double x, double y) {
        updateRect(x, y);
        editor.setRubberBand(rect);
        editor.refresh();
    }

    public void finishDrag(double x, double y) {
        editor.setMode(0);
        // A copy is passed, so the subclass cannot change the band itself.
        applyRect(new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height), false);
        setDragging(false);
        finish();
    }

    public void mouseReleased(double x, double y) {
        editor.setMode(0);
        applyRect(new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height), true);
        setDragging(false);
         finish();
   }

    /**
     * Keeps width and height non-negative whichever way the mouse goes: start (50,50) and mouse
     * (30,70) give x 30, width 20, y 50, height 20; moving back right of the start resets x to the
     * start.
     */
    protected Rectangle2D.Double updateRect(double x, double y) {
        Rectangle2D.Double rect = this.rect;
        if ( x < startPoint.x ) {
            rect.width = startPoint.x - x;
            rect.x = x;
        } else {
            if ( rect.x < startPoint.x )
                rect.x = startPoint.x;
          rect.width = x - startPoint.x;
        }

        if ( y < startPoint.y ) {
            rect.height = startPoint.y - y;
            rect.y = y;
        } else {
            if ( rect.y < startPoint.y )
                rect.y = startPoint.y;
          rect.height = y - startPoint.y;
        }
        return rect;
    }

    protected abstract void applySelection(Rectangle rectangle, boolean commit);

    protected void applyRect(Rectangle2D.Double rect, boolean commit) {
        // Coordinates are truncated to int, so 10.7 becomes 10.
        applySelection( new Rectangle((int)rect.x, (int)rect.y, (int)rect.width, (int)rect.height), commit );
    }
}

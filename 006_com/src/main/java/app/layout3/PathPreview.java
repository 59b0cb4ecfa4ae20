/*
 * Paints a handle, through the edge drag mode, for each point in a chain list. When the mode
 * reports suppression and has a target node, it also outlines that node, and the reported bounds
 * widen to include the target. The fields are not final, so each paint uses whatever model, node
 * and selection are current at that time.
 */
package app.layout3;

import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.Node3;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

class PathPreview implements Painter {
    ChainList model;
    Rectangle2D bounds;
    Edge selection;
    Node3 node;
    private final EdgeDragMode editor;

    PathPreview(EdgeDragMode editor, ChainList model, Rectangle2D bounds, Node3 node, Edge selection) {
        this.editor = editor;
        this.model = model;
        this.bounds = bounds;
        this.node = node;
        this.selection = selection;
    }

    public void paint(Graphics2D graphics2D) {
        boolean _boolean = NodeRealizer.debugFlag;
        Cursor2 cursor2 = model.newCursor();
        // The cursor is read with current and moved with advance until hasCurrent turns false.
        while (cursor2.hasCurrent()) {
            Point2 point2 = (Point2)cursor2.current();
            editor.paintHandle(graphics2D,
                    point2,
                    node,
                    selection);
            cursor2.advance();
            if (_boolean) return;
            if (!_boolean) continue;
            break;
        }
        // The target outline is drawn after all handles, so it appears on top of them.
        if (EdgeDragMode.getSuppressedOf(editor) && editor.targetNode != null) {
            editor.paintNodeBounds(graphics2D, editor.targetNode);
        }
    }

    public Rectangle getBounds() {
        // This is the same condition as in paint, so the bounds include the target whenever its
        // outline is drawn.
        if (EdgeDragMode.getSuppressedOf(editor) && editor.targetNode != null) {
            return bounds.getBounds().createUnion(
                    EdgeDragMode.getTargetBoundsOf(editor)).getBounds();
        } else {
            return bounds.getBounds();
        }
    }
}

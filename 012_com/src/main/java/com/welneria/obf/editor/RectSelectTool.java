/*
 * Selects diagram items inside the rubber band drawn by RectDragTool. Each call runs inside one
 * beginEdit/endEdit pair and then updates the view. Without commit the selection is cleared and
 * rebuilt from the nodes and handles in the rectangle; on commit it is kept and, if anything is
 * already selected, edges crossing the rectangle are added, otherwise nodes and handles are.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.base.CellIterator;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.editor.grouping.GroupSupport;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class RectSelectTool extends RectDragTool {
    public RectSelectTool(Editor editor) {
        super(editor);
    }

  	public RectSelectTool() {
	}

    protected void applySelection(Rectangle rectangle, boolean commit) {
        Diagram diagram = getDiagram();
        diagram.beginEdit();
        if ( !commit )
            diagram.clearSelection();

        if ( !commit )
            selectInRect(rectangle);
        else {
            EdgeCursor selected = diagram.getSelection();
            if ( selected.hasNext() )
                selectEdgesInRect(rectangle);
            else
                selectInRect(rectangle);
        }
        diagram.endEdit();
        diagram.updateView();
    }

    /**
     * selects the items within the given rect.
     * @param rect a Rectangle2D
     */
      void selectInRect( Rectangle2D rect ) {
      Diagram diagram = getDiagram();
        double x = rect.getX();
        double y = rect.getY();
        double w = rect.getWidth();
        double h = rect.getHeight();

        for( CellIterator pi = diagram.getNodes();
                pi.hasNext(); pi.next() ) {
            Node pt = pi.node();
            if ( isInRect(pt, rect) )
                Selections.select(diagram, pt);
        }

        // Handles are selected through Handle.setSelected, which tells the diagram only about a
        // real change.
        for( ItemIterator si = diagram.getHandles();
                si.hasNext(); si.next() ) {
            Handle seg = si.handle();
            if ( isPointInRect( seg, rect) )
                seg.setSelected(true);
        }
    }

      void selectEdgesInRect( Rectangle2D rect ) {
      Diagram diagram = getDiagram();

        for( EdgeCursor hi = diagram.getEdges();
                hi.hasNext(); hi.next() ) {
            if ( isHandleInRect( hi.edge(), rect) )
              diagram.setEdgeSelected(hi.edge(), true);
        }
    }

    /**
     * Group nodes count only when wholly inside the rectangle; other nodes count as soon as their
     * state intersects it. A diagram without group support treats every node the second way.
     */
    protected boolean isInRect(Node p, Rectangle2D rect) {
        Diagram diagram = getDiagram();
        CellState ps = getDiagram().getState(p);

        GroupSupport helper = GroupSupport.forDiagram(diagram);
          if ( helper != null && helper.isGroupNode(p) ) {
              return rect.contains(ps.getX(), ps.getY(), ps.getWidth(), ps.getHeight());
        }

        return ps.intersects( rect.getX(),
                rect.getY(), rect.getWidth(), rect.getHeight() );
      }

    protected boolean isHandleInRect(Edge he, Rectangle2D rect) {
        return getDiagram().getEdgeState(he).intersects(rect,false);
    }

    /**
     * Handles on the rectangle's border are included, since Handle.isInRect compares with <= and
     * >=.
     */
    protected boolean isPointInRect(Handle hnd, Rectangle2D rect) {
        return hnd.isInRect( rect.getX(),
                rect.getY(), rect.getWidth(), rect.getHeight() );
    }

}

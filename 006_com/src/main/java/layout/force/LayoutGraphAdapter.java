package layout.force;

import app.linked.Edge;
import app.linked.Node3;

/**
 * Looks up layout nodes and layout edges by casting the given objects to
 * <code>Node3</code> and <code>Edge</code>.
 */
public class LayoutGraphAdapter extends GraphAdapterBase {

    @Override
    public LayoutNode lookupNode(ForceDirectedLayouter graphic, Object node) {
        // Any object that is not a Node3 throws a ClassCastException here.
        return graphic.getLayoutNode((Node3) node);
    }

    @Override
    public LayoutEdge lookupEdge(ForceDirectedLayouter graphic, Object edge) {
        // Any object that is not an Edge throws a ClassCastException here.
        return graphic.getLayoutEdge((Edge) edge);
    }

}

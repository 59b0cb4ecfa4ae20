/*
 * Data adapter over a node-to-object store. getInt counts a node's neighbours that have a non-null
 * entry, and getBool is true when the node itself has none; compact ranks unlisted nodes with it.
 */
package app.graph.layout;

import app.base.Node;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.util.DataAdapter;

class NeighbourCounter extends DataAdapter {

    TypedStore marks;

    NeighbourCounter(TypedStore marks) {
        this.marks = marks;
    }

    public int getInt(Object obj) {
        int result = 0;
        for (NodeCursor c = ((Node) obj).neighbors(); c.ok(); c.next()) {
            if (marks.getObject(c.node()) != null)
                result++;
        }
        return result;
    }

    public boolean getBool(Object obj) {
        return marks.getObject((Node) obj) == null;
    }
}

/*
 * Supplies a node's degree as its int value, which is the priority buildTree's queue uses.
 */
package app.graph.layout;

import app.base.Node;
import app.util.DataAdapter;

class NodeDegreeFunction extends DataAdapter {

    public int getInt(Object node) {
        return ((Node) node).degree();
    }
}

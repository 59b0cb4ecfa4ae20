/*
 * Maps an object to the NodeInfo it should use: an entry in the owner's labels map wins, otherwise
 * the shared default info applies, and marked objects are filtered out unless they have a usable
 * entry.
 */
package layout.hierarchic.constraints;

import core.graph.NodeMarks;
import core.layout.model.NodeInfo;
import core.util.Mapper;

class BeClosure extends Mapper {
    private final NodeMarks marks;
    private final NodeInfo info;
    private final NodeLabels owner;

    BeClosure(NodeLabels nodeLabels, NodeMarks marks, NodeInfo nodeInfo) {
        this.owner = nodeLabels;
        this.marks = marks;
        this.info = nodeInfo;
    }

    public Object map(Object o) {
        // With no labels map or no entry, a marked object maps to null and an unmarked one maps to
        // the shared info.
        if (owner.labels == null || owner.labels.get(o) == null) {
            if (marks.isMarked(o))
                return null;
            return info;
        } else {
            NodeInfo nl = (NodeInfo) owner.labels.get(o);
            // With an entry, a marked object keeps it only if hasValue() is true, so a marked
            // object with an empty entry maps to null.
            if (marks.isMarked(o))
                return nl.hasValue() ? nl : null;
            return nl;
        }
    }
}

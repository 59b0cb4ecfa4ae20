/*
 * Scans the children of a label node for LabelModel and ModelParameter elements and stores the
 * column or row label model and parameter it finds into arrays supplied by the caller. Slot 0 of
 * modelNames and modelNodes receives the model and slot 1 the parameter, so both arrays need at
 * least two entries. The caller reads the arrays after the traversal.
 */
package app.graphml.io;

import org.w3c.dom.Node;

//------------------------------------------------------------------------------
// LabelModelVisitor
//------------------------------------------------------------------------------

/**
 * ChildVisitor that parses the name and parameter DOM nodes of a LabelModel
 * node.
 */
class LabelModelVisitor implements TableSerializer.ChildVisitor {
    private final TableSerializer.LabelModelReader reader;
    private final String[] modelNames;
    private final Node[] modelNodes;

    LabelModelVisitor(TableSerializer.LabelModelReader reader,
            final String[] modelNames, final Node[] modelNodes) {
        this.reader = reader;
        this.modelNames = modelNames;
        this.modelNodes = modelNodes;
    }

    /**
     * Always returns true. A LabelModel child normally returns right after its scan, but when
     * stopFlag is set the ModelParameter test is also made for it.
     */
    public boolean accept(final Node child) {
        final String name = child.getLocalName();
        if ("LabelModel".equals(name)) {
            TableSerializer.forEachChildElement(child, new TableSerializer.ChildVisitor() {
                public boolean accept(final Node lm) {
                    final String lmname = lm.getLocalName();
                    if ("ColumnNodeLabelModel".equals(lmname)
                            || "RowNodeLabelModel".equals(lmname)) {
                        // The inner visitor returns false once a column or row model has been
                        // stored and true otherwise, and any other model type leaves the slots
                        // unchanged.
                        modelNames[0] = lmname;
                        modelNodes[0] = lm;
                        return false;
                    }
                    return true;
                }
            });
            if (!NodeRealizerSerializer.stopFlag) return true;
        }
        if ("ModelParameter".equals(name)) {
            TableSerializer.forEachChildElement(child, new TableSerializer.ChildVisitor() {
                public boolean accept(final Node param) {
                    final String lmname = param.getLocalName();
                    if ("ColumnNodeLabelModelParameter".equals(lmname)
                            || "RowNodeLabelModelParameter".equals(lmname)) {
                        modelNames[1] = lmname;
                        modelNodes[1] = param;
                        return false;
                    }
                    return true;
                }
            });
        }
        return true;
    }
}

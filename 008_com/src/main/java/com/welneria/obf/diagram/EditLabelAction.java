/*
 * Swing action that picks a text label in the diagram and opens an inline text editor over it. It
 * first looks in the current selection, then falls back to table group nodes, where it may create
 * and bind a new label. It then checks that the label is visible and attaches a LabelTextListener,
 * optionally chained with a listener stored in the action's values. The editor is then opened
 * through the component's moveNodeTo.
 */
package com.welneria.obf.diagram;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.AbstractAction;

import com.welneria.obf.diagram.base.EdgeCursor;
import com.welneria.obf.diagram.base.NodeCursor;
import com.welneria.obf.diagram.base.ObjectCursor;
import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.view.tablegroup.TableGroupNodeRealizer;

class EditLabelAction extends AbstractAction {

    private final ActionMapFactory factory;

    EditLabelAction(ActionMapFactory factory, String name) {
        super(name);
        this.factory = factory;
    }

    /**
     * Candidate order: a selected item, then the first selected node's label, then the first
     * selected edge's label, then a scan of all table group nodes.
     */
    public void actionPerformed(ActionEvent e) {
        GraphComponent view = factory.componentOf(e);
        GraphView graph = view.getModel();

        TextComponent label = null;
        ObjectCursor selection;

        // The selection is consulted only when canRemove returns false; otherwise label stays null
        // and the scan over all nodes below decides.
        if (!graph.canRemove()) {
            selection = graph.getSelectedItems();
            if (selection.valid()) {
                // A selected item is cast straight to TextComponent, so selected items here are
                // expected to be labels.
                label = (TextComponent) selection.current();
            }

            else {
                NodeCursor nc = graph.getSelectedNodes();
                if (nc.valid()) {
                    NodeRealizer realizer = ActionMapFactory.realizerOf(graph, nc.node());

                    // For table group nodes a row or column bound label is preferred; the node's
                    // own label is used only when none is found or created.
                    if (realizer instanceof TableGroupNodeRealizer) {
                        label = findEditableLabel((TableGroupNodeRealizer) realizer);
                    }

                    if (label == null) {
                        label = realizer.getLabel();
                    }
                }

                else {
                    EdgeCursor ec = graph.getSelectedEdges();
                    if (ec.valid()) {
                        label = graph.getEdgeRealizer(ec.edge()).getLabel();
                    }
                }
            }
        }

        search: {
            // Nodes are visited in graph order and the first table group node that yields a label
            // wins; findEditableLabel may add a new label to that node as a side effect.
            if (label == null) {
                //find the first editable label of a table group node
                for (NodeCursor nc = graph.getNodes(); nc.valid(); nc.next()) {
                    NodeRealizer realizer = ActionMapFactory.realizerOf(graph, nc.node());
                    if (NodeRealizer.ACTIVE) break search;

                    if (realizer instanceof TableGroupNodeRealizer) {
                        label = findEditableLabel((TableGroupNodeRealizer) realizer);
                        if (label != null) {
                            break;
                        }
                    }
                }
            }

            // No candidate anywhere means the action does nothing.
            if (label == null) {
                return;
            }
        }

        Rectangle visibleBounds = view.getVisibleRect();

        // A label whose text bounds lie wholly outside the visible rectangle is not edited, so the
        // editor never opens off screen.
        if (!Box2.intersects(label.getTextBounds(),
                new Box2(visibleBounds.x, visibleBounds.y,
                                  visibleBounds.width, visibleBounds.height)))
        {
            return;
        }

        // The editor is placed at the origin of the label's raw layout bounds after the label's
        // own transform.
        Point2 pos = label.transform(label.getLayoutBoundsRaw()).getOrigin();
        PropertyChangeListener pcl = new LabelTextListener(this, label, graph);
        // A listener stored under this key is chained after the local one, so the label is updated
        // before the outer listener sees the change.
        PropertyChangeListener parentPcl = (PropertyChangeListener) getValue("PROPERTY_CHANGE_LISTENER");

        if (parentPcl != null) {
            ActionMapFactory.ListenerChain combined = new ActionMapFactory.ListenerChain();
            combined.add(pcl);
            combined.add(parentPcl);
            if (!NodeRealizer.ACTIVE) {
                pcl = combined;
            }
        }

        // A Boolean under SINGLE_LINE_MODE is passed as the last argument; any other value,
        // including none, falls through to the call below with true.
        Object value = getValue("SINGLE_LINE_MODE");
        if (value instanceof Boolean) {
            view.moveNodeTo(label, pos.x, pos.y, pcl, ((Boolean) value).booleanValue());
            if (!NodeRealizer.ACTIVE) return;
        }

        view.moveNodeTo(label, pos.x, pos.y, pcl, true);
    }

    /**
     * Returns the first label bound to a row or column still present in the table, otherwise
     * creates one bound to the first row, or to the first column if there are no rows. A table
     * with no rows and no columns yields null.
     */
    private Label findEditableLabel(TableGroupNodeRealizer realizer) {
        Collection rows = realizer.getTable().getRows();
        Collection columns = realizer.getTable().getColumns();

        if (rows.size() + columns.size() > 0) {

            boolean rowMode;
            for (int i = 0; ; i++) {
                // Once every label has been checked, rowMode is reset from whether any rows exist,
                // replacing the per-label value; e.g. 2 rows and 0 columns gives true, so the new
                // label goes to the first row.
                if (i >= realizer.getLabelCount()) {
                    rowMode = rows.size() > 0;
                    break;
                }
                Label label = realizer.getLabelAt(i);

                // Labels with other binding models match neither branch and are skipped.
                rowMode = label.getModel() instanceof TableGroupNodeRealizer.RowBindingStyle;
                if (NodeRealizer.ACTIVE) break;

                if (rowMode) {
                    // A row binding counts only if that row is still in the table's rows, so
                    // labels of removed rows are passed over.
                    if (rows.contains(
                            TableGroupNodeRealizer.RowBindingStyle.getRowOfBinding(label)))
                    {
                        return label;
                    }
                }

                else if(label.getModel() instanceof TableGroupNodeRealizer.ColumnBindingStyle) {
                    if (columns.contains(
                            TableGroupNodeRealizer.ColumnBindingStyle.getColumnOfBinding(label)))
                    {
                        return label;
                    }
                }
                if (NodeRealizer.ACTIVE) return null;
            }

            if (rowMode) { //if at least one row exists, add a label to the first row
                // Taking the first element of the rows collection relies on its iteration order;
                // the new label is added to the realizer before it is bound.
                TableGroupNodeRealizer.Row2 row = (TableGroupNodeRealizer.Row2) rows.iterator().next();

                Label label = new Label();
                realizer.addLabel(label);
                realizer.bindToRow(label, row, true, 0d);
                return label;
            }

            else if(columns.size() > 0) {
                // Reached only when there are no rows, so the columns must be non-empty because of
                // the size check above.
                TableGroupNodeRealizer.Column column = (TableGroupNodeRealizer.Column) columns.iterator().next();

                Label label = new Label();
                realizer.addLabel(label);
                realizer.bindToColumn(label, column, true, 0d);
                return label;
            }

            return null;
        }

        return null;
    }
}

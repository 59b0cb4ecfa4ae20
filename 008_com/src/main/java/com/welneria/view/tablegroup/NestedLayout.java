/*
 * Changes the column and row structure of a table node by reparenting, reordering, inserting and
 * resizing columns or rows, and moves the graph nodes and edge bends in the affected strips so
 * they follow the new geometry. Each public entry point first looks up the table's GraphView.
 * Without one, the reparent, reorder and insert calls change only the structure. With one, it
 * opens a batch, fires a node change and resolves the realizer the node now uses; when that is a
 * different table, it maps the column or row there by its index path. Worker methods clear the
 * layout-bounds auto-layout flag, record old bounds, apply the change, derive deltas and move the
 * collected items through shiftItems.
 */
package com.welneria.view.tablegroup;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.diagram.AbstractEdge;
import com.welneria.obf.diagram.Bend;
import com.welneria.obf.diagram.BendIterator;
import com.welneria.obf.diagram.BendList;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.GroupShape;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.B.I.layout.InsetsBounded;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Column;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.ColumnContainer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Row2;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.RowContainer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Table;
import com.welneria.obf.graph.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

public class NestedLayout {

    /**
     * Chooses how collectEdges gathers bends. When true (the default), every bend inside the area
     * is taken from any edge of the graph. When false, only bends of edges whose source and target
     * are both in the collected node collection are taken.
     */
    private boolean autoLayout = true;

    public NestedLayout() {
    }

    /**
     * Yields null when the realizer is not attached to a node. Public methods treat a null view as
     * a table outside any graph and skip the batch, the notifications and the item moves.
     */
    private GraphView getModel(TableGroupNodeRealizer realizer) {
        Node2 node = realizer.getNode();
        return (node == null) ? null : (GraphView)node.getGraph();
    }
    
    /**
     * True only when the table has layout bounds and their auto-layout flag is set. Each worker
     * reads this first, clears the flag while it edits, and sets it again in its finally block, so
     * the flag is restored even when the edit throws.
     */
    private boolean isLocked(TableGroupNodeRealizer table) {
        InsetsBounded b = table.getLayoutBounds();
        return b != null && b.isAutoLayout();
    }
    
    /**
     * A table without layout bounds is left untouched, so isLocked keeps returning false for it.
     */
    private void setLocked(TableGroupNodeRealizer table, boolean locked) {
        InsetsBounded b = table.getLayoutBounds();
        if (b != null) {
            b.setAutoLayout(locked);
        }
    }

    /**
     * This method moves all the items in the selection list nodes and bends by
     * the given offset.
     */
    public void moveItems(GraphView model, NodeList2 nodes, BendList bends, double offX, double offY) {
        if (!nodes.isEmpty()) {
            for (NodeCursor nc = nodes.cursor(); nc.valid(); nc.next()) {
                model.getRealizer(nc.current()).translate(offX, offY);
            }
        }
        if (!bends.isEmpty()) {
            for (BendIterator bc = bends.cursor(); bc.valid(); bc.next()) {
                Bend bend = bc.current();
                bend.setLocation(bend.getX() + offX, bend.getY() + offY);
            }
        }
    }

    /**
     * Fills the given collection with the nested nodes of the given node that
     * lie in the given area.
     *
     * @param node the node to fill for.
     * @param area the area to collect nodes at
     * @param nodes the collection to add the nodes to
     */
    public void collectSelected(Node2 node, Rectangle2D area, Collection nodes) {
        // Nothing is added unless the node belongs to a GraphView and EdgeReconnector yields a
        // helper for it. A null area or a null target collection also turns the call into a no-op.
        GraphView model = (node == null) ? null : (GraphView)node.getGraph();
        EdgeReconnector helper = (model == null) ? null : EdgeReconnector.forGraph(model);
        if (helper != null && area != null && nodes != null) {
            collectNodesInArea(helper, node, area, nodes);
        }
    }

    /**
     * Fills the given collection with all bends of the graph that lie within
     * the given area.
     */
    public void collectContained(GraphView model, Rectangle2D area, Collection contained) {
        // Bends are tested by their single point with Rectangle2D.contains, over every edge of the
        // whole graph and not only edges near the node. A bend on the area's right or bottom
        // border is therefore not included.
        if (model != null && area != null && contained != null) {
            // add bends of all edges that lie in the area
            for (EdgeCursor ec = model.edgeCursor(); ec.valid(); ec.next()) {
                for (BendIterator bc = model.getEdgeRealizer(ec.current()).bends(); bc.valid(); bc.next()) {
                    Bend bend = bc.current();
                    if (area.contains(bend.getX(), bend.getY())) {
                        contained.add(bend);
                    }
                }
            }
        }
    }
    
        
    /**
     * Collects nodes before bends because the non-auto branch reads the node collection. The
     * HashSet is built from the whole collection, so nodes already present before this call also
     * qualify edges; addSegment relies on this when it appends a second strip to the same lists.
     */
    private void collectEdges(Node2 node, Rectangle2D area, Collection nodes, Collection bends) {
        collectSelected(node, area, nodes);
        
        GraphView model = (node == null) ? null : (GraphView)node.getGraph();
        if (isAutoLayout()) {
            collectContained(model, area, bends);
        } else if (model != null && area != null && nodes != null && bends != null) {
            // add bends in the area of edges whose both ends were collected
            HashSet nodeset = new HashSet(nodes);
            for (EdgeCursor ec = model.edgeCursor(); ec.valid(); ec.next()) {
                Edge e = ec.current();
                if (nodeset.contains(e.getSource()) && nodeset.contains(e.getTarget())) {
                    for (BendIterator bc = model.getEdgeRealizer(e).bends(); bc.valid(); bc.next()) {
                        Bend bend = bc.current();
                        if (area.contains(bend.getX(), bend.getY())) {
                            bends.add(bend);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the children of node that the cursor from edgesAt yields. A plain child, or a nested
     * child with no children, is added when the centre of its realizer lies in the area. A nested
     * child with children is handled recursively into its own set, so a group always comes before
     * its descendants in the output.
     */
    private void collectNodesInArea(EdgeReconnector reconnector, Node2 node, Rectangle2D area, Collection nodes) {
        GraphView model = (GraphView)node.getGraph();
        for (NodeCursor nc = reconnector.edgesAt(node); nc.valid(); nc.next()) {
            Node2 n = nc.current();
            if (reconnector.isNestedNode(n)) {
                // The cursor is not advanced before the check loop below, so that loop starts at
                // the first child of n.
                NodeCursor edges = reconnector.edgesAt(n);
                if (!edges.valid()) {
                    NodeRealizer r = model.getRealizer(n);
                    if (area.contains(r.getCenterX(), r.getCenterY())) {
                        nodes.add(n);
                    }
                } else {
                    // LinkedHashSet keeps the recursive result in walk order and gives
                    // constant-time lookups for the completeness check. For example, with children
                    // A and B where only A's centre is inside, A is added but the group itself is
                    // not.
                    LinkedHashSet nested = new LinkedHashSet();
                    collectNodesInArea(reconnector, n, area, nested);

                    // the nested node itself is only added if all its children were collected
                    boolean add = true;
                    while (edges.valid()) {
                        if (!nested.contains(edges.current())) {
                            add = false;
                            break;
                        }
                        edges.next();
                    }
                    if (add) {
                        nodes.add(n);
                    }
                    // Descendants are added even when the group is not, so a partly covered group
                    // still has its covered members moved.
                    nodes.addAll(nested);
                }
            } else {
                NodeRealizer r = model.getRealizer(n);
                if (area.contains(r.getCenterX(), r.getCenterY())) {
                    nodes.add(n);
                }
            }
        }
    }

    /**
     * Reparents the given column to the given parent container.
     */
    public void reparentNode(Column column, ColumnContainer parent) {
        // Both the column and the target container are expected to belong to the same table; the
        // table is derived from the column alone.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getColumnTable(column);
        GraphView model = getModel(table);
        // Outside a graph no items need moving, so only the structural change is made, with the
        // auto-layout flag lifted around it.
        if (model == null) {
            boolean b = isLocked(table);
            if (b) {
                setLocked(table, false);
            }
            try {
                column.setParent(parent);
            } finally {
                if (b) {
                    setLocked(table, true);
                }
            }
        } else {
            // The batch groups the node notification and every shift made by the worker; endBatch
            // runs in finally, so a failing edit still closes the batch.
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                // The realizer is resolved only after the change is fired, and the result is
                // compared with table, so the edit lands on whichever realizer the node holds at
                // that moment.
                model.fireNodesChanged(new NodeList2(node).cursor());

                NodeRealizer src = resolveSource(model, node);
                // When the resolved realizer is neither this table nor another
                // TableGroupNodeRealizer, no column is moved and the call returns quietly.
                if (src == table) {
                    // Adjust this table.
                    reparentWithin(table, column, parent);
                } else if (src instanceof TableGroupNodeRealizer) {
                    // Reparent inside src.
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    // One buffer serves both lookups. Arguments are evaluated left to right, so
                    // the column lookup has finished before findEquivalentRefWith clears the
                    // buffer again. A Table parent maps straight to the other realizer's table
                    // without using the buffer.
                    ArrayList buff = new ArrayList();
                    reparentWithin(npr, findEquivalentNode(column, npr, buff), findEquivalentRefWith(parent, npr, buff));
                }
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * Reparent a column within a table.
     */
    private void reparentWithin(TableGroupNodeRealizer table, Column column, ColumnContainer parent) {
        // Everything below runs with auto-layout lifted, so the structural change and the item
        // moves are not undone by an automatic layout in between.
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        try {
            // Collect nodes and bends in column.
            NodeList2 insideNodes = new NodeList2();
            // The column's items are gathered at its old bounds before setParent changes the
            // geometry; afterwards the old rectangle would cover different content.
            BendList insideBends = new BendList();
            Rectangle2D oldWrapBounds = column.getBounds();
            collectEdges(table.getNode(), oldWrapBounds, insideNodes, insideBends);

            // Collect nodes and bends below the header.
            double oldY = table.getHeaderTop();
            // The strip below the header, from the table's top plus the header-top offset down to
            // the table's bottom, is captured now so it can be shifted if moving the column
            // changes the header height.
            NodeList2 belowNodes = new NodeList2();
            BendList belowBends = new BendList();
            collectEdges(table.getNode(), new Rectangle2D.Double(table.getX(),
                table.getY() + oldY,
                table.getWidth(),
                table.getHeight() - oldY), belowNodes, belowBends);

            // Determine how much space the old parent will need.
            double collapseX = 0d;
            // collapseX is the space freed where the column left and expandX the space added where
            // it arrives; both feed layoutChildren.
            double expandX = 0d;
            ColumnContainer oldParent = column.getParent();

            // Determine deltas.
            double oldLeftWidth = 0d;
            // Both values are read before the move. A count of 1 means the column is the old
            // parent's only child, so that parent is left empty afterwards.
            boolean oldLeftIsSingleColumn = false;
            if (oldParent instanceof Column) {
                oldLeftWidth = ((Column)oldParent).getWidth();
                oldLeftIsSingleColumn = ((Column)oldParent).getColumnCount() == 1;
            }
            double newLeftWidth = 0d;
            boolean newLeftIsSingleColumn = false;
            // Only the new parent's width is recorded here. Whether the column ends up as its only
            // child can be known only after setParent, so that flag is set further down.
            if (parent instanceof Column) {
                newLeftWidth = ((Column)parent).getWidth();
            }

            // Reparent column.
            double oldWidth = column.getWidth();
            // setParent recomputes widths, so the column's width after the move can differ from
            // before. The before and after values are read around this single call.
            column.setParent(parent);
            double newWidth = column.getWidth();

            // Leaving the table frees the full old width. Leaving a parent column frees whatever
            // that column shrank by; for example, a parent that was 200 wide and is 120 wide
            // afterwards gives collapseX 80.
            if (oldParent instanceof Table) {
                collapseX = oldWidth;
            } else if (oldParent instanceof Column) {
                collapseX = oldLeftWidth - ((Column)oldParent).getWidth();
            }

            // Arriving at the table needs the new full width. Arriving in a parent column needs
            // its growth; for example, a parent growing from 100 to 150 gives expandX 50. Only
            // this branch can set newLeftIsSingleColumn, which guarantees layoutChildren a Column
            // whenever it asks for the parent's bounds.
            if (parent instanceof Table) {
                expandX = newWidth;
            } else if (parent instanceof Column) {
                expandX = ((Column)parent).getWidth() - newLeftWidth;
                newLeftIsSingleColumn = ((Column)parent).getColumnCount() == 1;
            }

            // Move the collected items to follow the new layout.
            layoutChildren(table, insideNodes, insideBends, parent, newWidth, oldLeftIsSingleColumn, newLeftIsSingleColumn, collapseX, expandX,
                           column.getBounds(), oldWrapBounds, true);

            // Move items below the header if its height changed.
            double newY = table.getHeaderTop();
            // A changed header height moves everything below it vertically by the difference,
            // using the items captured before the move.
            if (newY != oldY) {
                shiftItems(table, belowNodes, belowBends, newY - oldY, false);
            }
        } finally {
            if (b) {
                setLocked(table, true);
            }
        }
    }

    /**
     * Reparents a row to a different parent, keeping the model valid.
     */
    public void moveRow(Row2 row, RowContainer parent) {
        // Row counterpart of reparentNode: the same batch, resolution and index-path mapping, with
        // rows and row containers in place of columns.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getRowTable(row);
        GraphView model = getModel(table);
        // Outside a graph only the structural change is made, with auto-layout lifted around it.
        if (model == null) {
            boolean b = isLocked(table);
            if (b) {
                setLocked(table, false);
            }
            try {
                row.setParent(parent);
            } finally {
                if (b) {
                    setLocked(table, true);
                }
            }
        } else {
            // Batch and notification follow the same order as in reparentNode, so the realizer is
            // resolved after the change is fired.
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                model.fireNodesChanged(new NodeList2(node).cursor());

                NodeRealizer src = resolveSource(model, node);
                // Any other kind of resolved realizer leaves the row where it is.
                if (src == table) {
                    // Adjust this table.
                    moveRowWithin(table, row, parent);
                } else if (src instanceof TableGroupNodeRealizer) {
                    // Reparent inside src.
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    // The buffer is reused by both lookups; the row lookup finishes before the
                    // marker lookup clears it.
                    ArrayList buff = new ArrayList();
                    moveRowWithin(npr, findEquivalentRowWith(row, npr, buff), findEquivalentMarkerWith(parent, npr, buff));
                }
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * Reparents a row within a table.
     */
    private void moveRowWithin(TableGroupNodeRealizer table, Row2 row, RowContainer parent) {
        // Row counterpart of reparentWithin, working on heights and the vertical axis, and on the
        // header-left offset with a horizontal shift.
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        try {
            // Collect this rows nodes and bends.
            NodeList2 oldWrapNodes = new NodeList2();
            // The row's items are gathered at its old bounds before setParent changes the
            // geometry.
            BendList oldWrapBends = new BendList();
            Rectangle2D oldWrapBounds = row.getBounds();
            collectEdges(table.getNode(), oldWrapBounds, oldWrapNodes, oldWrapBends);

            // Collect nodes and bends right of the header.
            double oldX = table.getHeaderLeft();
            // The strip right of the header is captured so it can be shifted if moving the row
            // changes the header width.
            NodeList2 afterNodes = new NodeList2();
            BendList afterBends = new BendList();
            collectEdges(table.getNode(), new Rectangle2D.Double(table.getX() + oldX,
                table.getY(),
                table.getWidth() - oldX,
                table.getHeight()), afterNodes, afterBends);

            // Determine how much space the old parent will need.
            double collapseY = 0d;
            // collapseY is the height freed at the old place and expandY the height added at the
            // new one.
            double expandY = 0d;
            // The old parent is read before setParent replaces it.
            RowContainer oldParent = row.getParent();

            // Determine deltas.
            double oldTopHeight = 0d;
            // Read before the move; a count of 1 means the old parent row is left empty.
            boolean oldTopIsSingleRow = false;
            if (oldParent instanceof Row2) {
                oldTopHeight = ((Row2)oldParent).getHeight();
                oldTopIsSingleRow = ((Row2)oldParent).getRowCount() == 1;
            }
            double newTopHeight = 0d;
            boolean newTopIsSingleRow = false;
            if (parent instanceof Row2) {
                newTopHeight = ((Row2)parent).getHeight();
            }

            // Reparent row.
            double oldHeight = row.getHeight();
            // setParent recomputes heights, so newHeight can differ from oldHeight.
            row.setParent(parent);
            double newHeight = row.getHeight();

            // Leaving the table frees the full old height; leaving a parent row frees the amount
            // that row shrank by.
            if (oldParent instanceof Table) {
                collapseY = oldHeight;
            } else if (oldParent instanceof Row2) {
                collapseY = oldTopHeight - ((Row2)oldParent).getHeight();
            }

            // Arriving at the table needs the new full height; arriving in a parent row needs its
            // growth, and only this branch can set newTopIsSingleRow.
            if (parent instanceof Table) {
                expandY = newHeight;
            } else if (parent instanceof Row2) {
                expandY = ((Row2)parent).getHeight() - newTopHeight;
                newTopIsSingleRow = ((Row2)parent).getRowCount() == 1;
            }

            // Move the collected items to follow the new layout.
            layoutChildren(table, oldWrapNodes, oldWrapBends, parent, newHeight, oldTopIsSingleRow, newTopIsSingleRow, collapseY, expandY,
                           row.getBounds(), oldWrapBounds, false);

            // Move items right of the header if its width changed.
            double newX = table.getHeaderLeft();
            // A changed header width moves everything right of it horizontally by the difference.
            if (newX != oldX) {
                shiftItems(table, afterNodes, afterBends, newX - oldX, true);
            }
        } finally {
            if (b) {
                setLocked(table, true);
            }
        }
    }

    /**
     * Moves the items of a reparented column or row and the items around it
     * so that they follow the new layout of the table.
     */
    private void layoutChildren(TableGroupNodeRealizer table, NodeList2 selNodes,
        BendList selBends, Object newParent, double selHeight,
        boolean collapseRestSingle, boolean expandRestSingle,
        double collapse, double expand, Rectangle2D newBounds,
        Rectangle2D oldBounds, boolean horizontal) {
        // Names use Y for both axes: horizontal true makes every start, end and size refer to X
        // and widths, false to Y and heights. The bounds come from before and after the reparent,
        // and bottom is the table's far edge coordinate on that axis.
        double newY = getStart(newBounds, horizontal);
        double oldY = getStart(oldBounds, horizontal);
        double newY1 = getEnd(newBounds, horizontal);
        double oldY1 = getEnd(oldBounds, horizontal);
        double bottom = getSize(table, horizontal);

        // Four cases, chosen by whether the old parent is left empty (collapseRestSingle) and
        // whether the moved element is the new parent's only child (expandRestSingle). In each
        // case the selection moves by newY minus oldY, and neighbouring strips move by the freed
        // or added space.
        if (collapseRestSingle) {
            if (expandRestSingle) {
                // y2 is the new parent's end minus its growth. Items from there to the table's far
                // edge move on by expand.
                double y2 = getEnd(getBoundsOf(newParent, horizontal), horizontal) - expand;
                // When the target lies after the source, the strip is gathered while the selected
                // items are still at their old place. Otherwise the selection is moved first and
                // the strip is gathered afterwards.
                if (newY > oldY) {
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    addSegment(table, y2, bottom - y2, underNodes, underBends, horizontal);
                    shiftItems(table, underNodes, underBends, expand, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                } else {
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    addSegment(table, y2, bottom - y2, underNodes, underBends, horizontal);
                    shiftItems(table, underNodes, underBends, expand, horizontal);
                }
            } else {
                // The new parent has siblings, so the moved element takes selHeight at its new
                // place and the items from there on are pushed forward by that amount.
                if (newY > oldY) {
                    NodeList2 homeNodes = new NodeList2();
                    BendList homeBends = new BendList();
                    // For a forward move, everything from the new start to the table's far edge
                    // shifts by selHeight before the selection is moved in.
                    addSegment(table, newY, bottom - newY, homeNodes, homeBends, horizontal);
                    shiftItems(table, homeNodes, homeBends, selHeight, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                } else {
                    NodeList2 homeNodes = new NodeList2();
                    BendList homeBends = new BendList();
                    // For a backward move, the strip between the new and old starts is gathered
                    // first. The strip after the new end is appended to the same lists once the
                    // selection has moved, and both strips shift together by selHeight.
                    addSegment(table, newY, oldY - newY, homeNodes, homeBends, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                    addSegment(table, newY1, bottom - newY1, homeNodes, homeBends, horizontal);
                    shiftItems(table, homeNodes, homeBends, selHeight, horizontal);
                }
            }
        } else {
            // The old parent keeps other children and shrinks by collapse, while the new parent
            // contains only the moved element and grows by expand.
            if (expandRestSingle) {
                double y2 = getEnd(getBoundsOf(newParent, horizontal), horizontal) - expand;
                if (newY > oldY) {
                    NodeList2 homeNodes = new NodeList2();
                    BendList homeBends = new BendList();
                    // The strip after the old end, widened by collapse, moves back by collapse.
                    // The rest from y2 plus collapse onward then moves by the net change of expand
                    // minus collapse.
                    addSegment(table, oldY1, y2 - oldY1 + collapse, homeNodes, homeBends, horizontal);
                    shiftItems(table, homeNodes, homeBends, -collapse, horizontal);
                    homeNodes.clear();
                    addSegment(table, y2 + collapse, bottom - y2, homeNodes, homeBends, horizontal);
                    shiftItems(table, homeNodes, homeBends, expand - collapse, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                } else {
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    // For a backward move, the strip from y2 to the old start is pushed forward by
                    // expand. After the selection moves, the strip after the old end moves by
                    // expand minus collapse.
                    addSegment(table, y2, oldY - y2, underNodes, underBends, horizontal);
                    shiftItems(table, underNodes, underBends, expand, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                    underNodes.clear();
                    addSegment(table, oldY1, bottom + collapse - expand - oldY1, underNodes, underBends, horizontal);
                    shiftItems(table, underNodes, underBends, expand - collapse, horizontal);
                }
            } else {
                // Both parents keep other children, so this is a plain move of selHeight. For
                // example, with old bounds 100 to 150 and new bounds 200 to 250, items between 150
                // and 250 shift by -50 and the selection by +100.
                if (newY > oldY) {
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    addSegment(table, oldY1, newY1 - oldY1, underNodes, underBends, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                    shiftItems(table, underNodes, underBends, -selHeight, horizontal);
                } else {
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    // For a backward move, the items between the new and old starts are pushed
                    // forward by the moved element's size before the selection moves.
                    addSegment(table, newY, oldY - newY, underNodes, underBends, horizontal);
                    shiftItems(table, underNodes, underBends, selHeight, horizontal);
                    shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
                }
            }
        }
    }
    
    private static double getStart(Rectangle2D selBounds, boolean horizontal) {
        if (horizontal) {
            return selBounds.getX();
        } else {
            return selBounds.getY();
        }
    }
    
    private static double getEnd(Rectangle2D selBounds, boolean horizontal) {
        if (horizontal) {
            return selBounds.getMaxX();
        } else {
            return selBounds.getMaxY();
        }
    }
    
    /**
     * Returns the far edge coordinate on the axis (origin plus extent), not an extent.
     * layoutChildren uses it as the end of strips running to the table border.
     */
    private static double getSize(NodeRealizer realizer, boolean horizontal) {
        if (horizontal) {
            return realizer.getX() + realizer.getWidth();
        } else {
            return realizer.getY() + realizer.getHeight();
        }
    }
    
    /**
     * The argument must be a Column when horizontal and a Row2 otherwise. layoutChildren calls
     * this only when the new parent's single-child flag is set, which can happen only for a Column
     * or Row2 parent.
     */
    private static Rectangle2D getBoundsOf(Object column, boolean horizontal) {
        if (horizontal) {
            return ((Column)column).getBounds();
        } else {
            return ((Row2)column).getBounds();
        }
    }
    
    /**
     * Builds a strip from start with the given size on the chosen axis, spanning the table's full
     * extent on the other axis, and appends its items to the given lists. Items already in the
     * lists stay there.
     */
    private void addSegment(TableGroupNodeRealizer table, double start, double size, NodeList2 nodes, BendList bends, boolean horizontal) {
        if (horizontal) {
            collectEdges(table.getNode(), new Rectangle2D.Double(start, table.getY(), size, table.getHeight()), nodes, bends);
        } else {
            collectEdges(table.getNode(), new Rectangle2D.Double(table.getX(), start, table.getWidth(), size), nodes, bends);
        }
    }

    /**
     * Moves the given nodes and the given bends by the given distance. The
     * bends are mapped onto the edge realizers that are current after the
     * edges were marked as changed.
     */
    private void shiftItems(TableGroupNodeRealizer table, NodeList2 nodes, BendList bends, double ds, boolean horizontal) {
        // Receives the bends that are current after the edge notification; only these are moved,
        // not the ones passed in.
        BendList abends = new BendList();

        // beginBatch is called on the returned view without a null check, so the table's node must
        // belong to a GraphView here.
        GraphView model = getModel(table);
        model.beginBatch();
        try {
            // Nodes are announced as changed before anything moves.
            model.fireNodesChanged(nodes.cursor());

            HashSet nodeset = new HashSet();
            EdgeList edges = new EdgeList();
            HashMap map = new HashMap();
            // A null key counts as already seen, so a bend whose getEdge yields null adds no entry
            // to the edge list.
            map.put(null, null);

            // The set holds the selected bends, not nodes. Each distinct edge is recorded once,
            // together with the realizer it had before the notification.
            for (BendIterator it = bends.cursor(); it.valid(); it.next()) {
                Bend bend = it.current();
                nodeset.add(bend);
                Edge edge = bend.getEdge();
                if (!map.containsKey(edge)) {
                    map.put(edge, model.getEdgeRealizer(edge));
                    edges.add(edge);
                }
            }
            
            // After this notification the view may give an edge a different realizer, which is why
            // the old realizers were saved first.
            model.fireEdgesChanged(edges.cursor());

            // The old and new bend sequences of each edge are walked in step, and the new bend at
            // each position held by a selected old bend is kept. The walk stops at the shorter
            // sequence, so later positions are not matched. The saved realizer is cast to
            // AbstractEdge.
            for (EdgeCursor ec = edges.cursor(); ec.valid(); ec.next()) {
                Edge e = ec.current();
                BendIterator i = model.getEdgeRealizer(e).bends();
                for (BendIterator j = ((AbstractEdge)map.get(e)).bends(); j.valid() && i.valid(); j.next(), i.next()) {
                    if (nodeset.contains(j.current())) {
                        abends.add(i.current());
                    }
                }
            }
        } finally {
            model.endBatch();
        }

        // Items move along one axis only. The move happens after endBatch, outside the batch
        // opened here.
        if (horizontal) {
            moveItems(model, nodes, abends, ds, 0d);
        } else {
            moveItems(model, nodes, abends, 0d, ds);
        }

    }

    /**
     * Moves a column to a different index within its parent, keeping the
     * model valid.
     */
    public void setNodeIndex(Column column, int newIndex) {
        // The column table and the old index are read before anything changes. An unchanged index
        // returns at once, with no batch and no notification.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getColumnTable(column);
        GraphView model = getModel(table);
        int oldIndex = column.getIndex();
        if (oldIndex == newIndex) {
            return;
        }
        if (model == null) {
            column.setIndex(newIndex);
        } else {
            // The same batch and resolution order as reparentNode; any other kind of resolved
            // realizer leaves the column unmoved.
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                model.fireNodesChanged(new NodeList2(node).cursor());

                NodeRealizer src = resolveSource(model, node);
                if (src == table) {
                    // Adjust this table.
                    moveNodeIndex(table, column, oldIndex, newIndex);
                } else if (src instanceof TableGroupNodeRealizer) {
                    // Move inside src.
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    // The equivalent column is looked up before setIndex runs, so its index path
                    // still matches the column's current position.
                    moveNodeIndex(npr, getMatchingNode(column, npr), oldIndex, newIndex);
                }
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * Moves a column to a different index within its parent.
     */
    private void moveNodeIndex(TableGroupNodeRealizer table, Column column,
        int oldIndex, int newIndex) {
        // The flag is restored by passing b, which is true in that branch.
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        try {
            // Old bounds are captured before setIndex so adjustAfterMove can compare the old and
            // new positions.
            Rectangle2D oldBounds = column.getBounds();
            column.setIndex(newIndex);
            // Move the affected items to follow the new layout.
            adjustAfterMove(table, column.getWidth(), oldIndex, newIndex, oldBounds, column.getBounds(), true);
        } finally {
            if (b) {
                setLocked(table, b);
            }
        }
    }

    /**
     * Moves a row to a different index within its parent, keeping the model
     * valid.
     */
    public void setRowIndex(Row2 row, int newIndex) {
        // Row counterpart of setNodeIndex. An unchanged index returns before any notification.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getRowTable(row);
        GraphView model = getModel(table);
        int oldIndex = row.getIndex();
        if (oldIndex == newIndex) {
            return;
        }
        if (model == null) {
            row.setIndex(newIndex);
        } else {
            // The same batch and resolution order as setNodeIndex, using findEquivalentRow for the
            // other realizer.
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                model.fireNodesChanged(new NodeList2(node).cursor());

                NodeRealizer src = resolveSource(model, node);
                if (src == table) {
                    // Adjust this table.
                    moveRowIndex(table, row, oldIndex, newIndex);
                } else if (src instanceof TableGroupNodeRealizer) {
                    // Move inside src.
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    moveRowIndex(npr, findEquivalentRow(row, npr), oldIndex, newIndex);
                }
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * Moves a row to a different index within its parent.
     */
    private void moveRowIndex(TableGroupNodeRealizer table, Row2 row, int oldIndex, int newIndex) {
        // The row is reordered with auto-layout lifted, and its old bounds are kept for the item
        // moves.
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        try {
            // Read before setIndex changes the row's position.
            Rectangle2D oldBounds = row.getBounds();
            row.setIndex(newIndex);
            // Move the affected items to follow the new layout.
            adjustAfterMove(table, row.getHeight(), oldIndex, newIndex, oldBounds, row.getBounds(), false);
        } finally {
            if (b) {
                setLocked(table, b);
            }
        }
    }

    /**
     * Moves the items of a column or row that changed its index, and the items
     * between its old and its new position.
     */
    private void adjustAfterMove(TableGroupNodeRealizer table, double selHeight, int oldIndex, int newIndex,
        Rectangle2D oldBounds, Rectangle2D newBounds, boolean horizontal) {
        // Called after the structural move but before any item moves, so the items still sit at
        // the old geometry while the bounds describe old and new places.
        double newY = getStart(newBounds, horizontal);
        double oldY = getStart(oldBounds, horizontal);
        double oldY1 = getEnd(oldBounds, horizontal);
        double newY1 = getEnd(newBounds, horizontal);

        // The selection is gathered at its old bounds first. After the neighbours shift into that
        // range they would otherwise be picked up with it.
        NodeList2 selNodes = new NodeList2();
        BendList selBends = new BendList();
        collectEdges(table.getNode(), oldBounds, selNodes, selBends);

        // Move the items between the old and the new position.
        if (newIndex > oldIndex) {
            NodeList2 underNodes = new NodeList2();
            BendList underBends = new BendList();
            // makeRect keeps the old bounds' extent on the other axis, so only items across the
            // moved element's own span are shifted, not the whole table.
            collectEdges(table.getNode(), makeRect(oldBounds, oldY1, newY1 - oldY1, horizontal), underNodes, underBends);
            shiftItems(table, underNodes, underBends, -selHeight, horizontal);
        } else if (newIndex < oldIndex) {
            NodeList2 underNodes = new NodeList2();
            BendList underBends = new BendList();
            collectEdges(table.getNode(), makeRect(oldBounds, newY, oldY - newY, horizontal), underNodes, underBends);
            shiftItems(table, underNodes, underBends, selHeight, horizontal);
        }

        // Move the selection after all bends were adjusted.
        shiftItems(table, selNodes, selBends, newY - oldY, horizontal);
    }

    /**
     * Builds a strip that starts at the given coordinate on the main axis and copies the position
     * and extent of the given bounds on the other axis.
     */
    private static Rectangle2D makeRect(Rectangle2D bounds, double oldY1, double hHeight, boolean horizontal) {
        if (horizontal) {
            return new Rectangle2D.Double(oldY1, bounds.getY(), hHeight, bounds.getHeight());
        } else {
            return new Rectangle2D.Double(bounds.getX(), oldY1, bounds.getWidth(), hHeight);
        }
    }

    /**
     * Unlike reparenting, a resolved realizer of any other kind raises IllegalStateException here.
     * The returned column belongs to whichever realizer was edited.
     */
    public Column insertNode(ColumnContainer parent, int position) {
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getRegionTable(parent);
        GraphView model = getModel(table);
        if (model == null) {
            // Outside a graph the column is inserted by insertNodeAt, which moves no items when
            // there is no view.
            return insertNodeAt(table, parent, position);
        }
        model.beginBatch();
        try {
            Node2 node = table.getNode();
            model.fireNodesChanged(new NodeList2(node).cursor());

            // insert into nested structure.
            NodeRealizer src;
            src = resolveSource(model, node);
            if (src == table) {
                return insertNodeAt(table, parent, position);
            }
            if (src instanceof TableGroupNodeRealizer) {
                TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                // The container is mapped by index path into the resolved realizer, and the column
                // created there is returned.
                return insertNodeAt(npr, findEquivalentRef(parent, npr), position);
            }
            throw new IllegalStateException();
        } finally {
            model.endBatch();
        }
    }

    /**
     * Inserts a column and, when a view exists, shifts the items it displaces, both horizontally
     * and below the header if the header height changes.
     */
    private Column insertNodeAt(TableGroupNodeRealizer table, ColumnContainer parent, int position) {
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        // The table's right edge and the header-top offset are read before insertColumn, which can
        // change both.
        try {
            // Right border of the table.
            final double regionRight = table.getX() + table.getWidth();

            // Header height before the insertion.
            double hdrTop = table.getHeaderTop();

            // Remember expected sizes.
            double oldExpectedParentWidth = 0;
            // The parent's width before insertion; it stays 0 when the parent is the table itself.
            if (parent instanceof Column) {
                oldExpectedParentWidth = ((Column)parent).getWidth();
            }

            // Create the new column.
            Column column = parent.insertColumn(position);

            // Remember the expected sizes.
            double newExpectedParentWidth = 0;
            // The difference between the parent's widths after and before insertion is what the
            // parent grew by.
            if (parent instanceof Column) {
                newExpectedParentWidth = ((Column)parent).getWidth();
            }

            // Header height after the insertion.
            double hdrTopExcess = table.getHeaderTop();

            // The view is looked up again here, so a table outside any graph gets the new column
            // with no items moved.
            boolean a = getModel(table) != null;
            if (a) {
                // When the parent had other columns, everything from the new column's left edge to
                // the old right border moves right by the new column's width.
                if (parent.getColumnCount() > 1) {
                    // Adjust all cells right of this cell.
                    Rectangle2D selBounds = column.getBounds();
                    NodeList2 rightNodes = new NodeList2();
                    BendList rightBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(selBounds.getX(),
                        table.getY(),
                        regionRight - selBounds.getX(),
                        table.getHeight()), rightNodes, rightBends);
                    shiftItems(table, rightNodes, rightBends, column.getWidth(), true);
                } else {
                    // Adjust all cells right of this cell.
                    Rectangle2D selBounds = column.getBounds();
                    NodeList2 rightNodes = new NodeList2();
                    BendList rightBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(selBounds.getMaxX(),
                        table.getY(),
                        regionRight - selBounds.getMaxX(),
                        table.getHeight()), rightNodes, rightBends);
                    shiftItems(table, rightNodes, rightBends, newExpectedParentWidth - oldExpectedParentWidth, true);
                }

                // Items below the old header line move down by the change in header height.
                if (hdrTopExcess != hdrTop) {
                    // Move items below the header.
                    NodeList2 belowNodes = new NodeList2();
                    BendList belowBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(table.getX(),
                        table.getY() + hdrTop,
                        table.getWidth(),
                        table.getHeight() - hdrTop), belowNodes, belowBends);
                    shiftItems(table, belowNodes, belowBends, hdrTopExcess - hdrTop, false);
                }
            }
            return column;
        } finally {
            if (b) {
                setLocked(table, b);
            }
        }
    }

    /**
     * Row counterpart of insertNode, including the IllegalStateException for an unexpected kind of
     * realizer.
     */
    public Row2 insertRow(RowContainer parent, int position) {
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getContainerTable(parent);
        GraphView model = getModel(table);
        if (model == null) {
            // Outside a graph the row is inserted without moving items.
            return insertRowAt(table, parent, position);
        }
        model.beginBatch();
        try {
            Node2 node = table.getNode();
            model.fireNodesChanged(new NodeList2(node).cursor());

            // insert into nested structure.
            NodeRealizer src;
            src = resolveSource(model, node);
            if (src == table) {
                return insertRowAt(table, parent, position);
            }
            if (src instanceof TableGroupNodeRealizer) {
                TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                // The container is mapped into the resolved realizer, and the row created there is
                // returned.
                return insertRowAt(npr, findEquivalentMarker(parent, npr), position);
            }
            throw new IllegalStateException();
        } finally {
            model.endBatch();
        }
    }

    /**
     * Inserts a row and shifts the items it displaces downward, and right of the header if the
     * header width changes.
     */
    private Row2 insertRowAt(TableGroupNodeRealizer table, RowContainer parent, int position) {
        boolean b = isLocked(table);
        if (b) {
            setLocked(table, false);
        }
        // The table's bottom edge and the header-left offset are read before insertRow can change
        // them.
        try {
            // Bottom border of the table.
            final double regionBottom = table.getY() + table.getHeight();

            // Header width before the insertion.
            double hdrLeft = table.getHeaderLeft();

            // Remember expected sizes.
            double oldExpectedParentHeight = 0;
            // The parent's height before insertion; it stays 0 when the parent is the table.
            if (parent instanceof Row2) {
                oldExpectedParentHeight = ((Row2)parent).getHeight();
            }

            // Create the new row.
            Row2 row = parent.insertRow(position);

            // Remember the expected sizes.
            double newExpectedParentHeight = 0;
            if (parent instanceof Row2) {
                newExpectedParentHeight = ((Row2)parent).getHeight();
            }

            // Header width after the insertion.
            double hdrLeftExcess = table.getHeaderLeft();

            // Items are moved only when the table's node is in a view.
            boolean a = getModel(table) != null;
            if (a) {
                // With siblings present, everything from the new row's top edge to the old bottom
                // border moves down by the new row's height.
                if (parent.getRowCount() > 1) {
                    // Adjust all cells under this cell.
                    Rectangle2D selBounds = row.getBounds();
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(table.getX(),
                        selBounds.getY(),
                        table.getWidth(),
                        regionBottom - selBounds.getY()), underNodes, underBends);
                    shiftItems(table, underNodes, underBends, row.getHeight(), false);
                } else {
                    // Adjust all cells under this cell.
                    Rectangle2D selBounds = row.getBounds();
                    NodeList2 underNodes = new NodeList2();
                    BendList underBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(table.getX(),
                        selBounds.getMaxY(),
                        table.getWidth(),
                        regionBottom - selBounds.getMaxY()), underNodes, underBends);
                    shiftItems(table, underNodes, underBends, newExpectedParentHeight - oldExpectedParentHeight, false);
                }

                // Items right of the old header line move by the change in header width.
                if (hdrLeftExcess != hdrLeft) {
                    // Move items right of the header.
                    NodeList2 rightNodes = new NodeList2();
                    BendList rightBends = new BendList();
                    collectEdges(table.getNode(), new Rectangle2D.Double(table.getX() + hdrLeft,
                        table.getY(),
                        table.getWidth() - hdrLeft,
                        table.getHeight()), rightNodes, rightBends);
                    shiftItems(table, rightNodes, rightBends, hdrLeftExcess - hdrLeft, true);
                }
            }
            return row;
        } finally {
            if (b) {
                setLocked(table, b);
            }
        }
    }

    /**
     * Resizes the given row to the requested height unless its minimal height
     * is larger. The parent rows and the table grow by the same amount.
     */
    public boolean resizeRow(Row2 hr, double height, boolean topDown) {
        // The minimum is checked against this row before any lookup, so a height below it returns
        // false with nothing changed.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getRowTable(hr);
        if (computeRowMinSize(hr) > height) {
            return false;
        }

        // Any successful resize returns true; an unexpected kind of resolved realizer throws
        // instead.
        GraphView model = getModel(table);
        if (model == null) {
            resizeRowAt(table, hr, height, topDown);
            return true;
        } else {
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                model.fireNodesChanged(new NodeList2(node).cursor());

                // Resize the row within the resolved table.
                NodeRealizer src = resolveSource(model, node);
                if (src == table) {
                    resizeRowAt(table, hr, height, topDown);
                    return true;
                }
                if (src instanceof TableGroupNodeRealizer) {
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    // The equivalent row is located by index path, and the requested height is
                    // applied there.
                    resizeRowAt(npr, findEquivalentRow(hr, npr), height, topDown);
                    return true;
                }
                throw new IllegalStateException();
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * deltaH may be negative for shrinking. The row's bounds are captured before the heights
     * change, so the shift below uses the old edges.
     */
    private void resizeRowAt(TableGroupNodeRealizer region, Row2 hr, double height, boolean topDown) {
        boolean b = isLocked(region);
        if (b) {
            setLocked(region, false);
        }
        try {
            // How much do we need to resize to get the row at requested height.
            double deltaH = height - hr.getHeight();

            // Bounds of resized row.
            Rectangle2D selBounds = hr.getBounds();

            // Use this row and recursively all pieces up the hierarchy to adjust their heights.
            Object iter = hr;
            // The same delta is added to the row and to each ancestor row up to the table. For
            // example, a row going from 40 to 60 inside a parent of 100 makes the parent 120.
            while (iter instanceof Row2) {
                Row2 row = (Row2)iter;
                row.setHeight(row.getHeight() + deltaH);
                iter = row.getParent();
            }

            // First adjust all cells under this cell.
            NodeList2 underNodes = new NodeList2();
            BendList underBends = new BendList();
            // topDown true starts the moved strip at the row's top, so the row's own items move
            // too; otherwise it starts at the row's bottom. The strip runs to the table's current
            // bottom edge.
            double sepY = topDown ? selBounds.getY() : (selBounds.getY() + selBounds.getHeight());
            collectEdges(region.getNode(), new Rectangle2D.Double(
                region.getX(),
                sepY,
                region.getWidth(),
                region.getHeight() - sepY + region.getY()), underNodes, underBends);
            shiftItems(region, underNodes, underBends, deltaH, false);

            // Auto-sizing is switched off only while the frame grows by deltaH, then restored to
            // its previous value.
            boolean a = region.isAutoSizing();
            region.setAutoSizing(false);
            region.setFrame(region.getX(), region.getY(), region.getWidth(), region.getHeight() + deltaH);
            region.setAutoSizing(a);
        } finally {
            if (b) {
                setLocked(region, b);
            }
        }
    }

    /**
     * Returns the minimal height the given row can be resized to, taking its
     * children, insets and parent rows into account.
     */
    double computeRowMinSize(Row2 hr) {
        // excess above the minimal height, used for compression
        double compressDelta = hr.getHeight() - hr.getMinHeight();

        // the compression still possible while walking from the row to the top-level row.
        double appliedCompress = compressDelta;

        // observe the tree upwards to react upon nested children.
        Object iter = hr;
        // Starts with the row's slack above its minimum and walks up through the ancestor rows. At
        // each level, the slack is limited to what that level can give up once its children and
        // insets are served. The row's minimum is its height minus the slack that survives.
        while (iter instanceof Row2) {
            Row2 h = (Row2)iter;
            Insets2 i = h.getInsets();
            // size needed by the child rows and the insets
            double childSize = 0d;
            // Space the level needs: the sum of its child row heights plus the top and bottom
            // insets, when insets exist.
            for (Iterator it = h.getChildRows().iterator(); it.hasNext();) {
                Row2 child = (Row2)it.next();
                childSize += child.getHeight();
            }
            if (i != null) {
                childSize += i.top + i.bottom;
            }
            // For ancestors, the children would shrink by the carried slack, so their need drops
            // by that amount; the row itself is not reduced.
            if (h != hr) {
                childSize -= appliedCompress;
            }
            double asked = Math.max(h.getMinHeight(), childSize);
            double available = h.getHeight() - asked;
            // The slack is clamped to between 0 and what is available. For example, a row 50 high
            // with minimum 20 has slack 30; a parent 100 high with minimum 90 and children 50 and
            // 40 needs max(90, 90-30) = 90, leaves 10, so the result is 50-10 = 40.
            appliedCompress = Math.max(0d, Math.min(appliedCompress, available));
            iter = h.getParent();
        }
        return hr.getHeight() - appliedCompress;
    }

    /**
     * Resizes the given column to the requested width unless its minimal
     * width is larger. The parent columns and the table grow by the same
     * amount.
     */
    public boolean resizeNode(Column hr, double width, boolean topDown) {
        // Column counterpart of resizeRow: a width below computeNodeMinSize returns false before
        // any change.
        TableGroupNodeRealizer table = TableGroupNodeRealizer.getColumnTable(hr);
        if (computeNodeMinSize(hr) > width) {
            return false;
        }

        // Success returns true; an unexpected kind of resolved realizer throws
        // IllegalStateException.
        GraphView model = getModel(table);
        if (model == null) {
            resizeNodeAt(table, hr, width, topDown);
            return true;
        } else {
            model.beginBatch();
            try {
                Node2 node = table.getNode();
                model.fireNodesChanged(new NodeList2(node).cursor());

                // Resize the column within the resolved table.
                NodeRealizer src = resolveSource(model, node);
                if (src == table) {
                    resizeNodeAt(table, hr, width, topDown);
                    return true;
                }
                if (src instanceof TableGroupNodeRealizer) {
                    TableGroupNodeRealizer npr = (TableGroupNodeRealizer)src;
                    // The column is located by index path in the resolved realizer.
                    resizeNodeAt(npr, getMatchingNode(hr, npr), width, topDown);
                    return true;
                }
                throw new IllegalStateException();
            } finally {
                model.endBatch();
            }
        }
    }

    /**
     * deltaW may be negative. The column's bounds are captured before the widths change, so the
     * shifted strip starts at the old edges.
     */
    private void resizeNodeAt(TableGroupNodeRealizer region, Column hr, double width, boolean topDown) {
        boolean b = isLocked(region);
        if (b) {
            setLocked(region, false);
        }
        try {
            // How much do we need to resize to get the column at requested width.
            double deltaW = width - hr.getWidth();

            // Bounds of resized column.
            Rectangle2D selBounds = hr.getBounds();

            // Use this column and recursively all pieces up the hierarchy to adjust their widths.
            Object iter = hr;
            // The delta is added to the column and to each ancestor column up to the table.
            while (iter instanceof Column) {
                Column row = (Column)iter;
                row.setWidth(row.getWidth() + deltaW);
                iter = row.getParent();
            }

            // First adjust all cells right of this cell.
            NodeList2 underNodes = new NodeList2();
            BendList underBends = new BendList();
            // topDown true starts the strip at the column's left edge, so its own items move too;
            // otherwise it starts at the right edge. The strip runs to the table's right border.
            double sepX = topDown ? selBounds.getX() : (selBounds.getX() + selBounds.getWidth());
            collectEdges(region.getNode(), new Rectangle2D.Double(
                sepX,
                region.getY(),
                region.getWidth() - sepX + region.getX(),
                region.getHeight()), underNodes, underBends);
            shiftItems(region, underNodes, underBends, deltaW, true);

            // Auto-sizing is off only while the frame widens by deltaW, then restored.
            boolean a = region.isAutoSizing();
            region.setAutoSizing(false);
            region.setFrame(region.getX(), region.getY(), region.getWidth() + deltaW, region.getHeight());
            region.setAutoSizing(a);
        } finally {
            if (b) {
                setLocked(region, b);
            }
        }
    }

    /**
     * Returns the minimal width the given column can be resized to, taking
     * its children, insets and parent columns into account.
     */
    double computeNodeMinSize(Column hr) {
        // excess above the minimal width, used for compression
        double compressDelta = hr.getWidth() - hr.getMinWidth();

        // the compression still possible while walking from the column to the top-level column.
        double appliedCompress = compressDelta;

        // observe the tree upwards to react upon nested children.
        Object iter = hr;
        // Mirrors computeRowMinSize on widths: the slack above the minimum width is limited at
        // each ancestor column by what it can give up after its children and its left and right
        // insets.
        while (iter instanceof Column) {
            Column h = (Column)iter;
            Insets2 i = h.getInsets();
            // size needed by the child columns and the insets
            double childSize = 0d;
            for (Iterator it = h.getChildColumns().iterator(); it.hasNext();) {
                Column child = (Column)it.next();
                childSize += child.getWidth();
            }
            if (i != null) {
                childSize += i.left + i.right;
            }
            // Ancestors count their children as already shrunk by the carried slack.
            if (h != hr) {
                childSize -= appliedCompress;
            }
            double asked = Math.max(h.getMinWidth(), childSize);
            double available = h.getWidth() - asked;
            // The slack is clamped to between 0 and the level's available width. The loop ends at
            // the first container that is not a Column.
            appliedCompress = Math.max(0d, Math.min(appliedCompress, available));
            iter = h.getParent();
        }
        return hr.getWidth() - appliedCompress;
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean b) {
        this.autoLayout = b;
    }

    /**
     * Returns the column at the same position within the specified table.
     */
    static Column getMatchingNode(Column node, TableGroupNodeRealizer region) {
        return findEquivalentNode(node, region, new ArrayList());
    }

    /**
     * Records the column and its ancestor columns, innermost first, into the cleared buffer. It
     * then replays their indices outermost first from the other realizer's table. Both tables must
     * share the same column structure, or a lookup can fail or land elsewhere.
     */
    static Column findEquivalentNode(Column src, TableGroupNodeRealizer dstParent, List buff) {
        buff.clear();
        buff.add(src);
        ColumnContainer c = src.getParent();
        while (c instanceof Column) {
            buff.add(c);
            c = ((Column)c).getParent();
        }
        // The walk starts at the destination table, and each step descends into the child at the
        // recorded index.
        ColumnContainer rtn = dstParent.getTable();
        for (ListIterator it = buff.listIterator(buff.size()); it.hasPrevious();) {
            Column p = (Column)it.previous();
            rtn = rtn.getColumn(p.getIndex());
        }
        return (Column)rtn;
    }

    /**
     * Returns the column container at the same position within the specified
     * table.
     */
    static ColumnContainer findEquivalentRef(ColumnContainer oref, TableGroupNodeRealizer region) {
        return findEquivalentRefWith(oref, region, new ArrayList());
    }

    /**
     * A Table container maps straight to the destination table; any other container is treated as
     * a Column.
     */
    static ColumnContainer findEquivalentRefWith(ColumnContainer oref, TableGroupNodeRealizer region, List buff) {
        if (oref instanceof Table) {
            return region.getTable();
        } else {
            return findEquivalentNode((Column)oref, region, buff);
        }
    }

    /**
     * Returns the row at the same position within the specified table.
     */
    static Row2 findEquivalentRow(Row2 src, TableGroupNodeRealizer dstParent) {
        return findEquivalentRowWith(src, dstParent, new ArrayList());
    }

    /**
     * Row counterpart of findEquivalentNode: it records the ancestor rows, innermost first, and
     * replays their indices outermost first from the destination table.
     */
    static Row2 findEquivalentRowWith(Row2 src, TableGroupNodeRealizer dstParent, List buff) {
        buff.clear();
        buff.add(src);
        RowContainer c = src.getParent();
        while (c instanceof Row2) {
            buff.add(c);
            c = ((Row2)c).getParent();
        }
        RowContainer rtn = dstParent.getTable();
        for (ListIterator it = buff.listIterator(buff.size()); it.hasPrevious();) {
            Row2 p = (Row2)it.previous();
            rtn = rtn.getRow(p.getIndex());
        }
        return (Row2)rtn;
    }

    /**
     * Returns the row container at the same position within the specified
     * table.
     */
    static RowContainer findEquivalentMarker(RowContainer container, TableGroupNodeRealizer dstParent) {
        return findEquivalentMarkerWith(container, dstParent, new ArrayList());
    }

    /**
     * A Table container maps to the destination table; any other container is treated as a Row2.
     */
    static RowContainer findEquivalentMarkerWith(RowContainer container, TableGroupNodeRealizer npr, List buff) {
        if (container instanceof Table) {
            return npr.getTable();
        } else {
            return findEquivalentRowWith((Row2)container, npr, buff);
        }
    }

    /**
     * Returns the node's realizer, unwrapping a GroupShape to its active shape. Callers compare
     * the result with their table by identity.
     */
    static NodeRealizer resolveSource(GraphView model, Node2 node) {
        NodeRealizer nr = model.getRealizer(node);
        if (nr instanceof GroupShape) {
            nr = ((GroupShape)nr).getActiveShape();
        }
        return nr;
    }
}

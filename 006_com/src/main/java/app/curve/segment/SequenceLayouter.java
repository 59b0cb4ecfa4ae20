/*
 * Lays out a grouped graph in which each top-level group node becomes a sequence node, drawn as a
 * full-height column around its descendants. doLayout hides these nodes and swaps the parent-ID
 * and item data providers for temporary ones. The temporary providers tie each remaining node to
 * the SortableItem of its enclosing sequence node. It then runs the core layouter and restores
 * both providers and the hidden nodes. Finally it sizes and places the columns from the layer,
 * preferred span and span read back from those items. Without all three grouping providers the
 * core layouter runs alone. spacing separates columns, and compact also packs columns that hold no
 * nodes.
 */
package app.curve.segment;

import app.geom.Bounds;
import app.layout.AbstractLayouter;
import app.layout.EdgeRouter;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;
import app.linked.EdgeCursor;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.NodeMap;
import graph.transform.GraphRemover;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SequenceLayouter extends AbstractLayouter
{
    private boolean compact;
    private double spacing;

    /**
     * Returns the spacing between two sequence nodes.
     *
     * @return <code>double</code>
     */
    public double getSpacing()
    {
        return spacing;
    }

    /**
     * Sets the spacing between two sequence nodes.
     *
     * @param spacing the new value
     */
    public void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    /**
     * Returns whether a compact placement is to be calculated.
     *
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isCompact()
    {
        return compact;
    }

    /**
     * Sets whether a compact placement is to be calculated.
     *
     * @param compact the new value
     */
    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    /**
     * True only when a core layouter is set and it accepts the graph; doLayout hands that layouter
     * a reduced graph.
     */
    public boolean canLayout(LayoutGraph graph)
    {
        return this.getCoreLayouter() != null && this.getCoreLayouter().canLayout(graph);
    }

    public void doLayout(LayoutGraph graph)
    {
        // Nothing to place, and the core layouter is not called either.
        if(graph.isEmpty())
            return;

        final DataProvider grouping = graph.getDataProvider(GroupingKeys.GROUP_KEY);
        final DataProvider groupID  = graph.getDataProvider(GroupingKeys.NODE_ID_KEY);
        final DataProvider parentID = graph.getDataProvider(GroupingKeys.PARENT_ID_KEY);

        // Without all three grouping providers no sequence node can be identified, so the core
        // layouter lays out the whole graph as it is.
        if(grouping == null || groupID == null || parentID == null)
        {
            this.getCoreLayouter().doLayout(graph);
            return;
        }

        // collect the IDs of all nodes
        final Set parentGroupIDs = new HashSet();
        // A parent ID found in this set names a node of this graph; an ID outside it means top
        // level.
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            parentGroupIDs.add(groupID.get(nc.node()));
        }

        // collect sequence nodes from graph in a stable order
        final ElementList sequenceNodes = new ElementList();
        final Map sortableItems = new HashMap();
        final Map groupIDtoNodeMap = new HashMap();
        int mindex = 0;

        final DataProvider boundsProvider = graph.getDataProvider(GroupingKeys.INSETS_KEY);

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            final Node3 node = nc.node();
            groupIDtoNodeMap.put(groupID.get(node), node);
            // A sequence node is a group node whose parent ID names no node here, i.e. a top-level
            // group; the contains check keeps any node from being added twice.
            if(grouping.getBool(node) && !parentGroupIDs.contains(parentID.get(node)) && !sequenceNodes.contains(node))
            {
                sequenceNodes.add(node);

                // mindex grows per sequence node, so columns with equal center x still sort in
                // discovery order.
                NodePositionKey pckey= new NodePositionKey(graph, node, mindex++);
                SortableItem item = new PositionedItem(pckey, null);
                item.setMinSpan(0);
                item.setEndOffset(0);

                // Without insets both values stay 0; with insets, endOffset takes the left inset
                // and minSpan the right inset.
                if (boundsProvider != null)
                {
                    final Bounds bounds = Bounds.valueOf(boundsProvider.get(node));
                    if (bounds != null)
                    {
                        item.setEndOffset(bounds.left);
                        item.setMinSpan(bounds.right);
                    }
                }
                ((PositionedItem)item).leftSpace = item.getEndOffset();
                ((PositionedItem)item).rightSpace = item.getMinSpan();
                // leftSpace and rightSpace keep the bare insets so that added room can later be
                // measured as endOffset - leftSpace and minSpan - rightSpace. Spacing is added
                // only after they are saved, e.g. right inset 5 and spacing 10 give minSpan 15 and
                // rightSpace 5.
                item.setMinSpan(item.getMinSpan() + spacing);
                item.setActive(compact);
                sortableItems.put(node, item);
            }
        }

        GraphRemover remover = new GraphRemover(graph);
        MapValueComparator posComp = new MapValueComparator(this, sortableItems);
        // Hiding takes the sequence nodes and their edges out of the graph, so the core layouter
        // sees only the other nodes.
        remover.hide(sequenceNodes);

        // Each edge hidden along with the sequence nodes is handed to EdgeRouter.route.
        for (EdgeCursor ec = remover.hiddenEdges(); ec.ok(); ec.next())
        {
            EdgeRouter.route(graph, ec.edge());
        }

        // If the graph held only sequence nodes it is empty now, and the simple row placement
        // after this block is used instead.
        if (!graph.isEmpty())
        {
            // Item for all nodes that do not belong to a sequence node.
            SortableItem otherItem = new SortableItem(new NodePositionKey(graph, null, ++mindex));
            // otherItem has no node, so its key sorts before every sequence node's key; ++mindex
            // still gives it an index above all of theirs.
            otherItem.setActive(false);
            otherItem.setEndOffset(0);
            otherItem.setMinSpan(spacing);

            // Map grouped nodes to the corresponding sequence node
            ReferenceMapper sequenceParentMapper = new ReferenceMapper(this, parentID, groupIDtoNodeMap, sequenceNodes);

            // Remember original grouping relations and replace them temporarily by the sequence relations.
            graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
            // While installed, a direct child of a sequence node reports the sequence node's
            // parent ID instead, so the core layouter sees it without that hidden parent.
            graph.addDataProvider(GroupingKeys.PARENT_ID_KEY, sequenceParentMapper);

            NodeMap tmpNodePositionProvider = graph.createNodeMap();
            Set handledParents = new HashSet();

            // Collect all required constraint data from the grouped nodes.
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            {
                final Node3 node = nc.node();
                Object parentID2 = parentID.get(node);

                // Walk up the group hierarchy until a sequence node or the top level is reached.
                while(true)
                {
                    // A parent ID that names no node means top level, so this node lies in no
                    // sequence node and shares otherItem.
                    if(!parentGroupIDs.contains(parentID2))
                    {
                        tmpNodePositionProvider.set(node, otherItem);
                        break;
                    }

                    final Node3 parentNode = (Node3)groupIDtoNodeMap.get(parentID2);
                    // The first sequence node met going up owns this node; handledParents then
                    // marks that column as non-empty.
                    if(sequenceNodes.contains(parentNode))
                    {
                        tmpNodePositionProvider.set(node, (SortableItem)sortableItems.get(parentNode));
                        handledParents.add(parentNode);
                        break;
                    }
                    // Another group lies in between, so the walk continues with that group's
                    // parent.
                    parentID2 = parentID.get(parentNode);
                }
            }

            if(handledParents.size() != sequenceNodes.size() && compact)
            {
                // Sorting by center x, then index, puts the empty columns in their left-to-right
                // place among the others.
                sequenceNodes.sort(posComp);
                // Reserve space for the sequence nodes that contain no other nodes.
                double independentSpan = 0;
                SortableItem lastSortableItem = null;
                for (NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
                {
                    Node3 node = nc.node();
                    SortableItem item = (SortableItem)sortableItems.get(node);

                    if(!handledParents.contains(node))
                    {
                        double nodeSpan = graph.getLayout(node).getWidth();
                        // Empty columns before the first non-empty one add up in independentSpan;
                        // later ones widen the trailing room of the non-empty column before them.
                        // E.g. widths 30 and 20 with spacing 10 give 70.
                        if (lastSortableItem == null)
                        {
                            independentSpan += nodeSpan + spacing;
                        }
                        else
                        {
                            lastSortableItem.setMinSpan(lastSortableItem.getMinSpan() + nodeSpan + spacing);
                        }
                    }
                    else
                    {
                        // The collected room becomes extra leading offset of this column, and
                        // counting restarts at 0.
                        item.setEndOffset(item.getEndOffset() + independentSpan);
                        independentSpan = 0;
                        lastSortableItem = item;
                    }
                }
            }

            // add the temporary sequence dependent positions as new constraints
            DataProvider key = graph.getDataProvider(app.layout.align2.LayoutKeys.ITEM_KEY);
            // A previous item provider is kept in key and reinstated after the core layout.
            if(key != null)
            {
                graph.removeDataProvider(key);
            }
            graph.addDataProvider(app.layout.align2.LayoutKeys.ITEM_KEY, tmpNodePositionProvider);

            // lay out the remaining graph with the core layouter
            getCoreLayouter().doLayout(graph);

            // remove the temporary constraints
            graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
            // Both providers are put back as they were before the core layout, and the temporary
            // node map is released.
            graph.addDataProvider(GroupingKeys.PARENT_ID_KEY, parentID);

            graph.removeDataProvider(app.layout.align2.LayoutKeys.ITEM_KEY);
            if(key != null)
            {
                graph.addDataProvider(app.layout.align2.LayoutKeys.ITEM_KEY, key);
            }
            graph.disposeNodeMap(tmpNodePositionProvider);

            // The box is taken while the sequence nodes are still hidden, so it covers only the
            // other nodes and fixes the columns' common vertical extent.
            Rectangle bb = graph.getBoundingBox();

            // Restore the hidden sequence nodes.
            remover.restore();

            double top = bb.y;
            double bot = bb.y + bb.height;

            if(boundsProvider != null)
            {
                for (NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
                {
                    Bounds bounds = Bounds.valueOf(boundsProvider.get(nc.node()));
                    if (bounds != null)
                    {
                        // Top and bottom grow by the largest top and bottom insets of any sequence
                        // node, e.g. box y 100 and height 200 with insets 15 and 5 give top 85 and
                        // bottom 305.
                        top = Math.min(bb.y - bounds.top, top);
                        bot = Math.max(bb.y + bb.height + bounds.bottom, bot);
                    }
                }
            }
            else
            {
                // Without insets, the columns reach 10 beyond the box above and below.
                top -= 10;
                bot += 10;
            }

            boolean active = false;
            double lastMaxX = Double.NaN;
            double maxX = -Double.MAX_VALUE;

            // With no non-empty column, placement starts at the right end of otherItem's span, its
            // preferredSpan plus span.
            if (handledParents.isEmpty())
            {
                // No sequence node contains other nodes, so start behind the remaining nodes.
                active = true;
                lastMaxX = maxX = otherItem.getPreferredSpan() + otherItem.getSpan();
            }

            for (NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
            {
                Node3 node = nc.node();
                SortableItem item = (SortableItem)sortableItems.get(node);
                NodeBounds cf = graph.getNodeLayout(node);

                // Only items whose layer is zero or more have their preferredSpan and span used;
                // -1 is SortableItem's default.
                if (item.getLayer() >= 0)
                {
                    double leftOffset = 0;
                    double rightOffset= 0;
                    if(item instanceof PositionedItem)
                    {
                        // leftOffset and rightOffset are the room added beyond the insets,
                        // reserved empty columns and spacing, which is cut off the column. E.g.
                        // preferredSpan 100, span 300, leftOffset 70 and rightOffset 10 give x 170
                        // and width 220.
                        leftOffset = item.getEndOffset() - ((PositionedItem)item).leftSpace;
                        rightOffset = item.getMinSpan() - ((PositionedItem)item).rightSpace;
                    }

                    cf.setSize(item.getSpan() -
                            (leftOffset + rightOffset),
                            bot - top);
                    cf.setLocation(item.getPreferredSpan() + leftOffset, top);

                    lastMaxX = cf.getX() + cf.getWidth();
                    maxX = Math.max(lastMaxX, maxX);

                    // In compact mode the first placed column pulls every column before it in the
                    // list to its left, spacing apart and keeping their widths.
                    if (!active && compact)
                    {
                        // place the preceding sequence nodes to the left of this one
                        NodeCursor nc2 = sequenceNodes.cursor();
                        while (nc2.ok())
                        {
                            if (nc2.current() == node)
                            {
                                break;
                            }
                            nc2.next();
                        }
                        // Steps back to the predecessor of the current node; the walk ends once
                        // the cursor runs past the first node.
                        nc2.prev();
                        double start = cf.getX();
                        for (; nc2.ok(); nc2.prev())
                        {
                            NodeBounds cf2 = graph.getNodeLayout(nc2.node());
                            cf2.setSize(cf2.getWidth(), bot - top);
                            cf2.setLocation(start - cf2.getWidth() - spacing, top);
                            start -= cf2.getWidth() + spacing;
                        }
                    }

                    active = true;
                }
                else if (active && compact)
                {
                    cf.setSize(cf.getWidth(), bot - top);
                    cf.setLocation(lastMaxX + spacing, top);
                    lastMaxX = cf.getX() + cf.getWidth();
                }
            }

            // In compact mode, columns without a layer were positioned in the loop above, if at
            // all; the pass below runs only without compact.
            if (compact)
            {
                return;
            }

            // append the sequence nodes without a layer behind all other nodes
            for (NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
            {
                Node3 node = nc.node();
                // Columns without a layer go right of the rightmost placed column, in list order
                // and spacing apart.
                if (((SortableItem)sortableItems.get(node)).getLayer() < 0)
                {
                    NodeBounds bb2 = graph.getNodeLayout(node);
                    bb2.setSize(bb2.getWidth(), bot-top);
                    bb2.setLocation(maxX + spacing, top);
                    maxX = bb2.getX() + bb2.getWidth();
                }
            }
            return;
        }
        // Reached only when every node was a sequence node; they are then laid out in a row
        // without the core layouter.
        remover.restore();

        if (compact)
        {
            sequenceNodes.sort(posComp);
        }

        double maxHeight = 0;
        for(NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
        {
            Node3 node = nc.node();
            // Every column gets the tallest height found, so all of them line up.
            maxHeight = Math.max(maxHeight, graph.getLayout(node).getHeight());
        }

        double offset = 0;
        for (NodeCursor nc = sequenceNodes.cursor(); nc.ok(); nc.next())
        {
            Node3 node = nc.node();
            NodeBounds nodeBounds = graph.getLayout(node);
            nodeBounds.setSize(nodeBounds.getWidth(), maxHeight);
            // Columns go left to right from x 0, e.g. widths 50 and 80 with spacing 10 start at 0
            // and 60.
            nodeBounds.setLocation(offset,0);
            offset += nodeBounds.getWidth() + spacing;
        }
    }
}

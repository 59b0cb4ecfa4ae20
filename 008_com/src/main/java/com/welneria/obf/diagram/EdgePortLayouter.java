package com.welneria.obf.diagram;

import com.welneria.labeling.placement.AbstractLayouter;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.labeling.placement.Diagram;
import com.welneria.labeling.placement.GroupDataEdge;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.LayoutKeys;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.util.Filter;
import com.welneria.obf.graph.geom.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the ends of edges at their node ports while a layout runs.
 */
public class EdgePortLayouter {

    /**
     * The key of the data provider that maps layout edges to the original edges.
     */
    public static final Object edgePortKey = "y.view.NodePortLayoutConfigurator#EDGE2D_DPKEY";

    /**
     * Current state of the source switch.
     */
    private boolean sourceEnabled;

    /**
     * Current state of the target switch.
     */
    private boolean targetEnabled = true;

    /**
     * Data provider that was registered for the source sides before the layout.
     */
    private DataProvider sourceData;

    /**
     * Data provider that was registered for the target sides before the layout.
     */
    private DataProvider targetData;

    /**
     * Data provider that was registered for the source port groups before the layout.
     */
    private DataProvider sourceSaved;

    /**
     * Data provider that was registered for the target port groups before the layout.
     */
    private DataProvider targetSaved;

    /**
     * Flag indicating whether a port shared by several edges was found.
     */
    private boolean changed;

    /**
     * Flag indicating whether edges with node ports were found.
     */
    private boolean hasPorts;

    /**
     * Prototype node realizer used for layouting.
     */
    private static final NodeRealizer template = createTemplateGraph();

    /**
     * Returns <code>true</code> if the source port distribution should be
     * applied, <code>false</code> otherwise.
     *
     * @return <code>true</code> if the source port distribution should be
     *      applied.
     */
    public boolean getSourceEnabled() {
        return sourceEnabled;
    }

    /**
     * Sets the state of the source port distribution.
     *
     * @param value <code>true</code> enables the source port distribution.
     */
    public void setSourceEnabled(final boolean value) {
        sourceEnabled = value;
    }

    /**
     * Returns <code>true</code> if the target port distribution should be
     * applied, <code>false</code> otherwise.
     *
     * @return <code>true</code> if the target port distribution should be
     *      applied.
     */
    public boolean getTargetEnabled() {
        return targetEnabled;
    }

    /**
     * Sets the state of the target port distribution.
     *
     * @param value <code>true</code> applies the target port distribution.
     */
    public void setTargetEnabled(final boolean value) {
        targetEnabled = value;
    }

    /**
     * Applies the layout user data.
     *
     * @param graph the graph.
     */
    public void applyLayout(final GraphView graph) {
        if (getSourceEnabled()) {
            // The source switch drives layoutTargetPorts and the target switch drives
            // layoutSourcePorts; the same crossed pairing holds in restoreLayout, so both methods
            // must be renamed or rewired together.
            layoutTargetPorts(graph);
        }

        if (getTargetEnabled()) {
            layoutSourcePorts(graph);
        }
        // The identity mapping is registered last and in every case, so EdgeLayouter can map
        // layout edges back to view edges even when both switches are off.
        markEdgeKey(graph);
    }

    //register the identity mapping from layout edges to the original edges
    private void markEdgeKey(GraphView graph) {
        Filter mark = new Filter(){
            public Object get(Object edge){
                return edge;
            }
        };
        // Removing first keeps a single provider under the key when applyLayout runs twice without
        // restoreLayout in between.
        graph.removeDataProvider(edgePortKey);
        graph.addDataProvider(edgePortKey , mark);
    }

    /**
     * Groups the edges that share a node port with other edges, so that
     * they keep sharing that port during the layout.
     *
     * @param graph the graph.
     */
    protected void layoutSourcePorts(final GraphView graph) {
        // maps edges to their shared source port
        final EdgeMap sourceNodes = graph.createEdgeMap();

        // maps edges to their shared target port
        final EdgeMap targetNodes = graph.createEdgeMap();

        // no shared port found yet
        changed = false;

        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeRealizer nr = graph.getNodeRealizer(nc.node());

            // number of ports
            if (nr.portCount() > 0) {
                for (final Iterator i = nr.ports();
                     i.hasNext();) {
                    final NodePort np = (NodePort) i.next();
                    EdgeCursor ec;

                    // more than one incoming edge connected
                    if ((ec = np.inEdges()).size() > 1) {
                        // Every edge at a port with two or more edges is mapped to that port; the
                        // flag is raised once the cursor is exhausted, so one such port is enough
                        // to register the maps.
                        for (;;) {
                            if (!ec.ok()) {
                                changed = true;
                                break;
                            }
                            targetNodes.set(ec.edge(), np);
                            ec.next();
                        }
                    }

                    // more than one outgoing edge connected
                    if ((ec = np.outEdges()).size() > 1) {
                        for (;;) {
                            if (!ec.ok()) {
                                changed = true;
                                break;
                            }
                            sourceNodes.set(ec.edge(), np);
                            ec.next();
                        }
                    }
                }
            }
        }

        // some ports have more than one edge attached
        if (changed) {
            // save source data from any data provider
            final Object sourceKey = LayoutKeys.SOURCE_GROUP_KEY;
            // The previous provider is kept in a field and put back by restoreSavedData; a second
            // applyLayout before restoring would overwrite the saved one.
            sourceSaved = graph.getDataProvider(sourceKey);
            if (sourceSaved != null) {
                graph.removeDataProvider(sourceKey);
            }
            // The edge maps become owned by the graph here and are disposed by restoreSavedData,
            // not by this method.
            graph.addDataProvider(sourceKey, sourceNodes);

            // save target data from any data provider
            final Object targetKey = LayoutKeys.TARGET_GROUP_KEY;
            targetSaved = graph.getDataProvider(targetKey);
            if (targetSaved != null) {
                graph.removeDataProvider(targetKey);
            }
            graph.addDataProvider(targetKey, targetNodes);
        }
        // no shared ports - dispose the unused edge maps
        else {
            // Unregistered maps are disposed at once because nothing else holds them.
            graph.disposeEdgeMap(sourceNodes);
            graph.disposeEdgeMap(targetNodes);
        }
    }

    /**
     * Assigns a side to all ports and moves the edge ends to the port
     * locations.
     *
     * @param graph the graph.
     */
    protected void layoutTargetPorts(final GraphView graph) {
        // maps edges to the side of their source port
        final EdgeMap sourceNodes = graph.createEdgeMap();

        // maps edges to the side of their target port
        final EdgeMap targetNodes = graph.createEdgeMap();

        // no port found yet
        hasPorts = false;

        NodePort np;
        for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // process source side
            if ((np = NodePort.getNodePort(graph, ec.edge(), true)) != null) {
                // store location
                graph.getEdgeRealizer(ec.edge()).setSourcePoint(NodePort.absoluteLocation(np));

                // Side constants follow computePortSide: 0 none, 1 top, 2 bottom, 4 right, 8 left.
                sourceNodes.set(ec.edge(),
                    GroupDataEdge.create(computePortSide(np), true));
                hasPorts = true;
            }

            // process target side
            if ((np = NodePort.getNodePort(graph, ec.edge(), false)) != null) {
                // store location
                graph.getEdgeRealizer(ec.edge()).setTargetPoint(NodePort.absoluteLocation(np));

                targetNodes.set(ec.edge(),
                    GroupDataEdge.create(computePortSide(np), true));
                hasPorts = true;
            }
        }

        // ports have been found
        if (hasPorts) {
            // store source side data
            final Object sourceKey = LayoutKeys.SOURCE_SIDE_KEY;
            // The previous side provider is kept for restoreSourcePorts; null means none was
            // registered and nothing is put back.
            sourceData = graph.getDataProvider(sourceKey);
            if (sourceData != null) {
                graph.removeDataProvider(sourceKey);
            }
            graph.addDataProvider(sourceKey, sourceNodes);

            // store target side data
            final Object targetKey = LayoutKeys.TARGET_SIDE_KEY;
            targetData = graph.getDataProvider(targetKey);
            if (targetData != null) {
                graph.removeDataProvider(targetKey);
            }
            graph.addDataProvider(targetKey, targetNodes);
        }
        // no ports - dispose the unused edge maps
        else {
            graph.disposeEdgeMap(sourceNodes);
            graph.disposeEdgeMap(targetNodes);
        }
    }

    /**
     * Returns the side of the node that is nearest for the coordinates given
     * in <code>np</code>.
     *
     * @param np a node port.
     *
     * @return the side of the node that is nearest for the coordinates given
     *      in <code>np</code>.
     */
    protected byte computePortSide(final NodePort np) {
        final Point2 portLocation = np.getLocation();
        final NodeRealizer node = np.getOwner();
        final double nodeCenterX = node.getCenterX();
        final double nodeCenterY = node.getCenterY();
        final double nodeWidth = node.getWidth();
        final double nodeHeight = node.getHeight();

        // Ports inside the middle half of the node in both directions count as central. For a 100
        // by 40 node centered at (50, 20) that is x in [25, 75] and y in [10, 30], bounds
        // included.
        final double offsetX = nodeWidth * 0.25d;
        final double offsetY = nodeHeight * 0.25d;

        // ports near the node's center get no side
        if ((nodeCenterX - offsetX <= portLocation.getX())
                && (portLocation.getX() <= (nodeCenterX + offsetX))
                && (nodeCenterY - offsetY <= portLocation.getY())
                && (portLocation.getY() <= (nodeCenterY + offsetY))) {
            return 0;
        }

        // check north, south, east and west sides
        byte side = 0;
        // Starting at infinity makes the first check always win, so side is never left at 0 past
        // this point.
        double distVal = Double.POSITIVE_INFINITY;
        double concurrent;

        final double minX = node.getX();
        final double minY = node.getY();

        // Strict comparisons mean ties go to the side checked first: top beats bottom, bottom
        // beats left, left beats right. A port at a top corner reports 1.
        if (distVal > (concurrent = Math.abs(minY - portLocation.getY()))) {
            side = 1;
            distVal = concurrent;
        }

        // Distance to the bottom edge, y + height. For y 0 and height 40, a port at y 35 is 5
        // away, beating 35 to the top.
        if (distVal > (concurrent = Math.abs((minY + nodeHeight) - portLocation.getY()))) {
            side = 2;
            distVal = concurrent;
        }

        if (distVal > (concurrent = Math.abs(minX - portLocation.getX()))) {
            side = 8;
            distVal = concurrent;
        }

        if (distVal > (concurrent = Math.abs((minX + nodeWidth) - portLocation.getX()))) {
            side = 4;
            distVal = concurrent;
        }

        return side;
    }

    /**
     * Restores the layout user data.
     *
     * @param graph the graph.
     */
    public void restoreLayout(final GraphView graph) {
        // The edge mapping is removed first so it is gone whatever branch follows.
        clearEdgeKey(graph);
        if (getSourceEnabled()) {
            restoreSourcePorts(graph);
            // The port positions are written back from the edges only when the source switch is
            // off, or when the source switch is on and NodeRealizer.DISABLED is set.
            if(NodeRealizer.DISABLED){
                updateEdgePorts(graph);
            }
        } else {
            updateEdgePorts(graph);
        }

        if (getTargetEnabled()) {
            // Group providers are put back only under the target switch, matching applyLayout,
            // which creates them only then.
            restoreSavedData(graph);
        }
    }

    private void clearEdgeKey(GraphView graph) {
        graph.removeDataProvider(edgePortKey);
    }

    /**
     * Restores saved data providers.
     *
     * @param graph the graph.
     */
    protected void restoreSavedData(final GraphView graph) {
        // Nothing was swapped when no shared port was found, so the current providers are left as
        // they are.
        if (changed) {
            DataProvider cache;

            // restore old source port assignments
            Object key = LayoutKeys.SOURCE_GROUP_KEY;
            if ((cache = graph.getDataProvider(key)) != null) {
                graph.removeDataProvider(key);

                // Only EdgeMap instances are disposed, since only those are graph-owned maps
                // created by this class.
                if (cache instanceof EdgeMap) {
                    graph.disposeEdgeMap((EdgeMap) cache);
                }
            }

            // The saved field is cleared after reuse so a later restore cannot put the same
            // provider back twice.
            if (sourceSaved != null) {
                graph.addDataProvider(key, sourceSaved);
                sourceSaved = null;
            }

            // restore old target port assignments
            key = LayoutKeys.TARGET_GROUP_KEY;
            if ((cache = graph.getDataProvider(key)) != null) {
                graph.removeDataProvider(key);

                if (cache instanceof EdgeMap) {
                    graph.disposeEdgeMap((EdgeMap) cache);
                }
            }

            if (targetSaved != null) {
                graph.addDataProvider(key, targetSaved);
                targetSaved = null;
            }
        }
    }

    /**
     * Restores source port assignments.
     *
     * @param graph the graph.
     */
    protected void restoreSourcePorts(final GraphView graph) {
        // Without ports applyLayout registered no side maps, so the current providers are left
        // untouched.
        if (hasPorts) {
            // move the edge ends to the port locations
            for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                NodePort np;

                // edge has a source port
                if ((np = NodePort.getNodePort(graph, ec.edge(), true)) != null) {
                    // get port location
                    final Point2 sourceLocation = NodePort.absoluteLocation(np);
                    graph.getEdgeRealizer(ec.edge()).setSourcePoint(sourceLocation);
                }

                // edge has a target port
                if ((np = NodePort.getNodePort(graph, ec.edge(), false)) != null) {
                    // get port location
                    final Point2 targetLocation = NodePort.absoluteLocation(np);
                    graph.getEdgeRealizer(ec.edge()).setTargetPoint(targetLocation);
                }
            }

            DataProvider cache;

            // restore source sides
            Object key = LayoutKeys.SOURCE_SIDE_KEY;
            if ((cache = graph.getDataProvider(key)) != null) {
                graph.removeDataProvider(key);

                if (cache instanceof EdgeMap) {
                    graph.disposeEdgeMap((EdgeMap) cache);
                }
            }

            if (sourceData != null) {
                graph.addDataProvider(key, sourceData);
                sourceData = null;
            }

            // restore target sides
            key = LayoutKeys.TARGET_SIDE_KEY;
            // The saved target provider is restored only when some provider is still registered
            // under the key; otherwise targetData stays set.
            if ((cache = graph.getDataProvider(key)) != null) {
                graph.removeDataProvider(key);

                if (cache instanceof EdgeMap) {
                    graph.disposeEdgeMap((EdgeMap) cache);
                }

                if (targetData != null) {
                    graph.addDataProvider(key, targetData);
                    targetData = null;
                }
            }
        }
    }

    /**
     * Updates edge ports.
     *
     * @param graph the graph.
     */
    protected void updateEdgePorts(final GraphView graph) {
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final NodeRealizer nr = graph.getNodeRealizer(nc.node());

            // number of ports
            if (nr.portCount() > 0) {
                for (final Iterator i = nr.ports();
                        i.hasNext();) {
                    updateEdgePort(graph, (NodePort) i.next());
                    // With NodeRealizer.DISABLED set, only the first port of the first node having
                    // ports is updated.
                    if(NodeRealizer.DISABLED){
                        return;
                    }
                }
            }
        }
    }

    /**
     * Updates the specified edge port.
     *
     * @param graph the graph.
     * @param port the port to be updated.
     */
    private void updateEdgePort(final GraphView graph, final NodePort port) {

        // edges attached to the port
        final EdgeCursor ec = port.edges();
        // A port without edges keeps its location.
        if (ec.ok()) {
            // last self-loop edge at the port
            Edge sourceEdge = null;

            // last other edge at the port
            Edge targetEdge = null;

            for (; ec.ok(); ec.next()) {
                final Edge e;

                if ((e = ec.edge()).isSelfLoop()) {
                    sourceEdge = e;
                } else {
                    targetEdge = e;
                }
            }

            // prefer an edge that is no self-loop
            Overlay da = (targetEdge == null) ? graph.getEdgeRealizer(sourceEdge)
                                              : graph.getEdgeRealizer(targetEdge);

            // move the port to the edge's source point
            if (NodePort.getSourcePort(da) == port) {
                // If the edge starts at this port, the source point is used and the target check
                // is skipped, which matters for a self-loop whose ends share the port.
                NodePort.setLocation(port, da.getSourcePoint());
                return;
            }

            // move the port to the edge's target point
            if (NodePort.getTargetPort(da) == port) {
                NodePort.setLocation(port, da.getTargetPoint());
            }
        }
    }

    /**
     * Creates the layouter that places the edge ends at their node ports.
     *
     * @return an instance of <code>EdgeLayouter</code>.
     */
    public CoreLayouter createLayouter() {
        return new EdgeLayouter();
    }

    /**
     * Prototype node realizer used for layouting.
     *
     * @return the node realizer instance.
     */
    private static NodeRealizer createTemplateGraph() {
        // plain generic node at the origin
        final GenericNode nr = new GenericNode();
        // The template sits at the origin with no colors or labels and one port; each use copies
        // it and only reshapes its frame.
        nr.setLocation(0.0d, 0.0d);
        nr.setFillColor(null);
        nr.setFillColor2(null);
        nr.setLineColor(null);

        // remove all current labels
        while (nr.labelCount() > 0) {
            nr.removeLabel(nr.getLabel(0));
        }

        // add a default port
        nr.addPort(new NodePort());
        return nr;
    }

    /**
     * Edge ends that share one node port.
     */
    private final static class PortGroup {
        private final Collection sources;
        private final Collection targets;
        private Point2 point;
        private boolean uniform;

        PortGroup() {
            super();
            this.sources = new ArrayList(1);
            this.targets = new ArrayList(1);
            this.point = Point2.ORIGIN;
            this.uniform = true;
        }

        void addSource(final Edge e) {
            sources.add(e);
            // The group stays uniform only while every added edge is a self-loop; one other edge
            // clears it for good.
            uniform &= e.isSelfLoop();
        }

        Iterator sourceIterator() {
            return sources.iterator();
        }

        void addTarget(final Edge e) {
            targets.add(e);
            uniform &= e.isSelfLoop();
        }

        Iterator targetIterator() {
            return targets.iterator();
        }

        boolean isEmpty() {
            return sources.isEmpty() && targets.isEmpty();
        }

        boolean isUniform() {
            return uniform;
        }

        Point2 getPoint() {
            return point;
        }

        void setPoint(final Point2 point) {
            this.point = point;
        }
    }

    /**
     * This layouter runs the core layout and then places the edge ends at
     * their node ports.
     */
    private final class EdgeLayouter extends AbstractLayouter {

        /**
         * Tests whether this layouter accepts a call to <code>doLayout</code>
         * for the given graph.
         *
         * @param graph the graph.
         *
         * @return <code>true</code> if the core layouter accepts the graph.
         */
        public boolean accepts(final LayoutGraph graph) {
            return canLayoutCore(graph);
        }

        /**
         * Runs the core layout on the given graph and places the edge ends
         * at their node ports.
         *
         * @param graph the graph.
         */
        public void doLayout(final LayoutGraph graph) {
            doLayoutCore(graph);
            // Port snapping runs when the source switch is on; grouping runs when it is off, or
            // after snapping when NodeRealizer.DISABLED is set.
            if (getSourceEnabled()) {
                distributeSourcePorts(graph);

                if(!NodeRealizer.DISABLED){
                    return;
                }
            }
            distributeGroupedPorts(graph);
        }

        /**
         * Moves both ends of all edges to the locations of their node ports
         * within the layout.
         *
         * @param graph the graph.
         */
        private void distributeSourcePorts(final LayoutGraph graph) {
            // maps layout edges to the original edges
            final DataProvider edges = graph.getDataProvider(edgePortKey);

            // cancel if there is no mapping or no edge
            if ((edges != null) && (graph.edgeCount() > 0)) {
                // retrieve actual source view
                final GraphView view = (GraphView) ((Edge) edges.get(graph.firstEdge())) .getGraph();

                // prototype node realizer used for layouting
                final GenericNode node = new GenericNode(template);
                final NodePort np = node.getPort(0);

                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    final Edge ge = ec.edge();
                    final Edge oe = (Edge) edges.get(ge);

                    NodePort port;
                    Bounds b;
                    Point2 p;
                    Diagram da;

                    // source side
                    if ((port = NodePort.getNodePort(view, oe, true)) != null) {
                        b = graph.getNodeLayout(ge.source());
                        // The template copy takes the layout bounds of the source node so the port
                        // model places the port relative to the node's new frame.
                        node.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());

                        // The original port's model parameter is reused, so the port keeps its
                        // relative place on the moved node.
                        np.setModelParameter(port.getModelParameter());
                        p = NodePort.absoluteLocation(np);

                        da = graph.getEdgeLayout(ge);
                        // Setting the point only when it differs avoids needless writes to the
                        // edge layout.
                        if (!p.equals(da.getSourcePoint())) {
                            da.setSourcePoint(p);
                        }
                    }

                    // target side
                    if ((port = NodePort.getNodePort(view, oe, false)) != null) {
                        b = graph.getNodeLayout(ge.target());
                        node.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());

                        np.setModelParameter(port.getModelParameter());
                        p = NodePort.absoluteLocation(np);

                        da = graph.getEdgeLayout(ge);
                        if (!p.equals(da.getTargetPoint())) {
                            da.setTargetPoint(p);
                        }
                    }
                }
            }
        }

        /**
         * Groups the edge ends by their node ports and moves all edge ends of
         * a group to one shared point.
         *
         * @param graph the graph.
         */
        private void distributeGroupedPorts(final LayoutGraph graph) {
            // maps layout edges to the original edges
            final DataProvider edges = graph.getDataProvider(edgePortKey);

            // cancel if there is no mapping or no edge
            if ((edges != null) && (graph.edgeCount() > 0)) {
                // retrieve actual source view
                final GraphView view = (GraphView) ((Edge) edges.get(graph.firstEdge())) .getGraph();

                // prototype node realizer used for layouting
                final GenericNode node = new GenericNode(template);
                final NodePort np = node.getPort(0);
                NodePort port;

                // maps NodePort instances to PortGroup instances
                final HashMap groups = new HashMap();
                PortGroup group;

                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    final Edge ge = ec.edge();
                    final Edge oe = (Edge) edges.get(ge);

                    Bounds b;

                    // source side
                    if ((port = NodePort.getNodePort(view, oe, true)) != null) {
                        // group by source port
                        group = (PortGroup) groups.get(port);

                        if (group == null) {
                            group = new PortGroup();
                            groups.put(port, group);
                        }

                        // record - whole group will be reassigned when closing
                        if (group.isEmpty() || (group.isUniform() && !ge.isSelfLoop())) {
                            b = graph.getNodeLayout(ge.source());
                            node.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());

                            // A new parameter is built from where the layout put this end, then
                            // turned back into an absolute point, so the point stays valid for the
                            // port model.
                            np.setModelParameter(port.getModelParameter().getModel().createParameter(node ,
                                    graph.getSourcePointAbs(ge) ));
                            group.setPoint(NodePort.absoluteLocation(np));
                        }

                        // Source ends are stored with addTarget and later moved with
                        // setSourcePoint; the names are crossed but the pairing is consistent.
                        group.addTarget(ge);
                    }

                    // target side
                    if ((port = NodePort.getNodePort(view, oe, false)) != null) {
                        // group by target port
                        group = (PortGroup) groups.get(port);

                        if (group == null) {
                            group = new PortGroup();
                            groups.put(port, group);
                        }

                        // record - whole group will be reassigned when closing
                        if (group.isEmpty() || (group.isUniform() && !ge.isSelfLoop())) {
                            b = graph.getNodeLayout(ge.target());
                            node.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());

                            np.setModelParameter(port.getModelParameter().getModel().createParameter(node,
                                    graph.getTargetPointAbs(ge) ));
                            group.setPoint(NodePort.absoluteLocation(np));
                        }

                        // Target ends are stored with addSource and later moved with
                        // setTargetPoint.
                        group.addSource(ge);
                    }

                }

                // move the edge ends of each group to the shared point
                Point2 panchor;
                for (Iterator i = groups.values().iterator(); i.hasNext();) {
                    // retrieve port group
                    group = (PortGroup) i.next();
                    // retrieve shared anchor point
                    panchor = group.getPoint();

                    for (Iterator ii = group. sourceIterator() ; ii.hasNext();) {
                        graph.getEdgeLayout((Edge) ii.next()). setTargetPoint(panchor);
                        // With NodeRealizer.DISABLED set, only the first target end of each group
                        // is moved.
                        if(NodeRealizer.DISABLED) {
                            break;
                        }
                    }

                    for (Iterator ii = group. targetIterator() ; ii.hasNext();) {
                        graph.getEdgeLayout((Edge) ii.next()).setSourcePoint(panchor);
                        // With NodeRealizer.DISABLED set, the loop over all groups ends after the
                        // first source end is moved.
                        if(NodeRealizer.DISABLED) {
                            return;
                        }
                    }
                }
            }
        }
    }
}

package layout.graph.route;

import graph.centrality.ShortestPaths;
import app.layout.graph.group.tree.Arc;
import app.layout.graph.group.tree.TreeUtil;
import app.layout.graph.group.tree.Vertex;
import layout.hierarchic.Labelled;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Node3;

/**
 * Edge router.
 */
public class EdgeRouter extends RouterBase {

    private Node3 sourceSet;
    private Node3 targetSet;
    private EdgeList pending;
    private EdgeMap cache;

    /**
     * Mode of edges leaving the source terminal.
     */
    public static final int MODE_NONE = 0;

    /**
     * Mode of edges entering the target terminal.
     */
    public static final int MODE_UP = 1;

    /**
     * Mode reported for edges that have a mirror edge.
     */
    public static final int MODE_DOWN = 2;

    /**
     * Mode of edges added for the groups on the source side.
     */
    public static final int MODE_LEFT = 3;

    /**
     * Mode of edges added for the groups on the target side.
     */
    public static final int MODE_RIGHT = 4;

    /**
     * Creates a new edge router.
     *
     * @param nodes graph to route
     */
    public EdgeRouter(Nodes nodes) {
        super(nodes);
        cache = edgeSet.createEdgeMap();
        initialize();
        // The terminal nodes are created after initialize(), because initialize() clears the
        // routing graph and would remove them.
        sourceSet = edgeSet.createNode();
        targetSet = edgeSet.createNode();
        pending = new EdgeList();
    }

    /**
     * Releases internal mapping resources.
     */
    public void release() {
        // Pending edges are removed before the terminal nodes; clearPending skips any edge that
        // has already left the routing graph.
        clearPending();
        edgeSet.removeNode(sourceSet);
        edgeSet.removeNode(targetSet);
        edgeSet.disposeEdgeMap(cache);
        super.release();
    }

    /**
     * Finds shortest path between two given nodes.
     *
     * @param source source node
     * @param target target node
     * @return path edge list
     */
    public EdgeList route(Node3 source, Node3 target) {
        EdgeList result = null;
        // Terminal edges from an earlier call would otherwise still link the terminals to the old
        // endpoints.
        clearPending();
        bindEndpoints(source, target);
        double[] weights = ShortestPaths.unitWeights(edgeSet);
        // Only edges added by bindEndpoints touch the terminals, so the path starts and ends with
        // such edges.
        result = ShortestPaths.shortestPathEdges(edgeSet,
                sourceSet,
                targetSet, true, weights);
        return result;
    }

    /**
     * Finds shortest path between two given nodes
     * and calculates its total weight.
     *
     * @param source source node
     * @param target target node
     * @param costs edges that cost nothing
     * @param result out: path edge list
     * @return calculated cost
     */
    public double routeWithCost(Node3 source, Node3 target,
            EdgeList costs, EdgeList result) {
        clearPending();
        bindEndpoints(source, target);
        double[] weights = ShortestPaths.unitWeights(edgeSet);

        // Each edge in costs must be a layout edge linked by linkEdges; reverseOf gives its
        // routing edge, whose weight becomes 0.
        EdgeCursor ec = costs.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            weights[reverseOf(e).index()] = 0;
            ec.next();
        }
        double total = 0;
        // One slot per routing node, including the two terminals.
        Edge[] path = new Edge[edgeSet.nodeCount()];
        // Edges made free above add nothing to the returned total.
        total = ShortestPaths.shortestPathCost(edgeSet,
                sourceSet,
                targetSet, true, weights, path);
        result.addAll(ShortestPaths.buildEdgeList(sourceSet,
                targetSet, path));
        return total;
    }

    /**
     * Finds shortest path between two endpoints of given edge.
     * The edges of its current route cost nothing.
     *
     * @param source reference edge
     * @param result out: path edge list
     * @return calculated cost
     */
    public double routeEdge(Edge source,
                EdgeList result) {
        // The edge's current route is free, so a path that reuses it costs less than one that does
        // not.
        EdgeList costs = graph.getRoute(source);
        clearPending();
        bindEndpoints(source.source(), source.target());
        double[] weights = ShortestPaths.unitWeights(edgeSet);

        EdgeCursor ec = costs.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            weights[reverseOf(e).index()] = 0;
            ec.next();
        }
        double total = 0;
        Edge[] path = new Edge[edgeSet.nodeCount()];
        total = ShortestPaths.shortestPathCost(edgeSet,
                sourceSet,
                targetSet, true, weights, path);
        result.addAll(ShortestPaths.buildEdgeList(sourceSet,
                targetSet, path));
        return total;
    }

    /**
     * Connects the source terminal to the routing nodes of the source's edge owners, and the
     * target terminal from those of the target. Then it adds port edges for every group strictly
     * between each endpoint and their common ancestor.
     */
    private void bindEndpoints(Node3 source, Node3 target) {
        EdgeCursor sources = graph.edgesOf(source).edges();
        while (sources.ok()) {
            Edge e  = sources.edge();
            Node3 es = stateOf(graph.ownerOf(e));
            Edge f = edgeSet.createEdge(sourceSet, es);
            setLane(f, MODE_NONE);
            addPending(f);
            sources.next();
        }
        EdgeCursor targets = graph.edgesOf(target).edges();
        while (targets.ok()) {
            Edge e  = targets.edge();
            Node3 et = stateOf(graph.ownerOf(e));
            Edge f = edgeSet.createEdge(et, targetSet);
            // 1 is MODE_UP.
            setLane(f, 1);
            addPending(f);
            targets.next();
        }

        // groups between each endpoint and the common ancestor
        Vertex si = ordering.vertexOf(source);
        Vertex ti = ordering.vertexOf(target);
        Vertex parent = TreeUtil.commonAncestor(si, ti);
        // The common ancestor itself gets no port edges; an endpoint whose parent is the ancestor
        // adds none on its side.
        for (Vertex c = si.parent(); c != parent; c = c.parent()) {
            Node3 n = ((Arc) c).node();
            // 3 is MODE_LEFT.
            assignPorts(n, 3);
        }
        for (Vertex c = ti.parent(); c != parent; c = c.parent()) {
            Node3 n = ((Arc) c).node();
            // 4 is MODE_RIGHT.
            assignPorts(n, 4);
        }
    }

    /**
     * Adds routing edges for the boundary edges of given group node.
     *
     * @param node group node
     * @param mode MODE_LEFT for the source side, else the target side
     */
    public void assignPorts(Node3 node, int mode) {
        EdgeCursor adj = graph.boundaryEdges(node).edges();
        while (adj.ok()) {
            Edge e = adj.edge();
            Node3 es = stateOf(graph.ownerOf(e));
            Edge ef = graph.partnerEdge(e);
            if (ef.source() == node) {
                ef = graph.reverse(ef);
            }
            Node3 et = stateOf(graph.ownerOf(ef));
            // Source-side groups get an edge from es to et, and the target side the opposite
            // direction; any mode other than MODE_LEFT counts as the target side.
            if (mode == MODE_LEFT) {
                Edge t = edgeSet.createEdge(es, et);
                setGroup(t, node);
                setLane(t, 3);
                addPending(t);
            } else {
                Edge t = edgeSet.createEdge(et, es);
                setGroup(t, node);
                setLane(t, 4);
                addPending(t);
            }
            adj.next();
        }
    }

    private void clearPending() {
        EdgeCursor ec = pending.edges();
        while (ec.ok()) {
            // An edge may already be gone, for example when layoutNodes removed one of its nodes,
            // so removal is skipped for it.
            if (edgeSet.contains(ec.edge())) {
                edgeSet.removeEdge(ec.edge());
            }
            ec.next();
        }
        pending.clear();
    }

    private void addPending(Edge e) {
        pending.add(e);
    }

    /**
     * Replaces the routing node of given node by new routing
     * nodes for the given nodes and links their edges.
     *
     * @param node node to replace
     * @param grid replacing nodes
     */
    public void layoutNodes(Labelled node, Labelled[] grid) {
        // Removes the node's routing node and the routing edges of its edges and their reverses,
        // creates one routing node per grid node, and links the grid nodes' edges anew.
        Node3 nat = stateOf(node);
        EdgeCursor adj = node.edges();
        while (adj.ok()) {
            Edge ea = adj.edge();
            Edge ef = graph.reverse(ea);
            Edge sb = reverseOf(ea);
            Edge rs = reverseOf(ef);
            // A routing edge can be reached twice, once as an edge's own and once as another's
            // reverse, so each removal checks membership first.
            if (edgeSet.contains(sb)) {
                edgeSet.removeEdge(sb);
            }
            if (edgeSet.contains(rs)) {
                edgeSet.removeEdge(rs);
            }
            adj.next();
        }
        edgeSet.removeNode(nat);

        for (int i = 0; i < grid.length; i++) {
            Node3 g = edgeSet.createNode();
            bindNode(grid[i], g);
        }

        // Indexed by layout edge index, so every such index must be below nodeSet.edgeCount().
        // Marks edges already linked, so an edge between two grid nodes and its reverse each get
        // exactly one routing edge.
        boolean[] nops = new boolean[nodeSet.edgeCount()];
        // Linking starts only after every grid node is bound, since the far end of an edge may be
        // another grid node.
        for (int i = 0; i < grid.length; i++) {
            Labelled mi = grid[i];
            Node3 mni = stateOf(mi);
            adj = mi.edges();
            while (adj.ok()) {
                Edge ein = adj.edge();
                Edge efl = graph.reverse(ein);
                Node3 ef = stateOf(graph.ownerOf(efl));
                if (!nops[ein.index()]) {
                    Edge sb = edgeSet.createEdge(mni, ef);
                    linkEdges(ein, sb);
                    nops[ein.index()] = true;

                    sb = edgeSet.createEdge(ef, mni);
                    linkEdges(efl, sb);
                    nops[efl.index()] = true;
                }
                adj.next();
            }
        }
    }

    /**
     * Sets routing mode for given edge.
     *
     * @param e routing edge
     * @param lane routing mode
     */
    public void setLane(Edge e, int lane) {
        entryFor(e).lane = lane;
    }

    /**
     * Gets routing mode for given edge,
     * MODE_DOWN for edges that have a mirror edge.
     *
     * @param e routing edge
     * @return lane mode
     */
    public int getLane(Edge e) {
        // A linked routing edge reports MODE_DOWN whatever lane is stored; only unlinked edges,
        // such as pending ones, report their own lane.
        if (getMirror(e) != null) {
            return MODE_DOWN;
        }
        return entryFor(e).lane;
    }

    /**
     * Sets the group node of given edge.
     *
     * @param e routing edge
     * @param node group node
     */
    public void setGroup(Edge e, Node3 node) {
        entryFor(e).group = node;
    }

    /**
     * Gets the group node of given edge.
     *
     * @param e routing edge
     * @return group node
     */
    public Node3 getGroup(Edge e) {
        return entryFor(e).group;
    }

    /**
     * Returns mirror edge.
     *
     * @return mirror edge or null
     */
    public Edge getMirror(Edge e) {
        return mirrorOf(e);
    }

    private EdgeInfo newEntry() {
        return new EdgeInfo();
    }

    /**
     * Creates an entry on first access, so even getters add entries; a new entry has lane 0
     * (MODE_NONE) and a null group.
     */
    private EdgeInfo entryFor(Edge e) {
        EdgeInfo ei = (EdgeInfo) cache.get(e);
        if (ei == null) {
            ei = newEntry();
            cache.set(e, ei);
        }
        return ei;
    }

}

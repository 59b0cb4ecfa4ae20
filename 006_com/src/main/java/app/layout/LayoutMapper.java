/*
 * Builds a copy of another graph for layout code to work on and later writes the results back.
 * Construction walks the original's nodes and then its edges, creating copies with bounds, edge
 * points and labels read through the DataAccess. It records links both ways: graphElements maps
 * originals to copies, while nodeKeys and edgeKeys map copies back. The original's data providers
 * are re-registered behind wrappers that translate copy keys to originals. syncMappings adds and
 * drops copies after the original changes, and applyLayout pushes the copies' geometry and label
 * parameters back through the DataAccess.
 */
package app.layout;

import app.geom.Point2;
import app.linked.DataAcceptor;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.GraphInterface;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.CopyFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class LayoutMapper extends LayoutGraph {
    /**
     * The graph being mirrored. Its nodes and edges are the keys of graphElements and the values
     * of nodeKeys and edgeKeys.
     */
    private GraphInterface graph;
    /**
     * Source and destination of layout data, addressed with original nodes and edges.
     */
    private DataAccess dataAccess;

    /**
     * Maps each copy node to the original node it was created from.
     */
    private TypedStore nodeKeys;
    private EdgeMap edgeKeys;

    /**
     * Maps each copied node label to the original label it was built from. FallbackDataProvider
     * uses this to translate label keys.
     */
    private Map labelSources;
    private Map bendSources;
    /**
     * Maps originals to copies for both nodes and edges in one map, so callers must pass the right
     * kind of key to the typed getters.
     */
    private Map graphElements;

    /**
     * Maps each copied node label to its copy node, and each copied edge label to its copy edge;
     * these back getNodeOfLabel and getEdgeOfBend.
     */
    private Map labelOwners = new HashMap();
    private Map bendOwners = new HashMap();

    /**
     * Per-copy geometry and label state that layout code edits and applyLayout reads back.
     */
    private TypedStore nodeLayouts;
    private EdgeMap edgeLayouts;
    private TypedStore nodeLabels;
    private EdgeMap edgeBends;

    /**
     * The LayoutGraph serves both as the graph to mirror and as the DataAccess for its own layout
     * data.
     */
    public LayoutMapper(LayoutGraph graph) {
        this(graph, graph);
    }

    public LayoutMapper(GraphInterface graph, DataAccess dataAccess) {
        this.graph = graph;
        this.dataAccess = dataAccess;

        // The stores must exist before mapping, because createNode and createEdge write into them.
        this.nodeLayouts = createNodeMap();
        this.nodeLabels = createNodeMap();
        this.edgeLayouts = createEdgeMap();
        this.edgeBends = createEdgeMap();
        this.nodeKeys = createNodeMap();
        this.edgeKeys = createEdgeMap();
        this.bendSources = new HashMap();
        this.labelSources = new HashMap();
        this.graphElements = new HashMap();

        // Nodes come first because createEdge looks up its endpoint copies in graphElements, which
        // must already hold them.
        this.mapNodes(graph);
        this.mapEdges(graph);

        // The node and edge data keys are added after the generic pass, so they are registered
        // last.
        registerProviders(graph);
        DataProvider node = graph.getDataProvider(Layouter.NODE_DATA_KEY);
        this.addDataProvider(Layouter.NODE_DATA_KEY, new NodeDataView(this, node));
        DataProvider edge = graph.getDataProvider(Layouter.EDGE_DATA_KEY);
        this.addDataProvider(Layouter.EDGE_DATA_KEY, new EdgeDataView(this, edge));
    }

    /**
     * Re-registers the original's providers under the same keys, wrapped so that copy keys are
     * translated to originals. Providers that are DataAcceptor instances get the writable wrapper,
     * so writes reach the original too.
     */
    private void registerProviders(GraphInterface graph) {
        int flag = LayoutGraph.flowFlag;
        Object[] keys = graph.getDataProviderKeys();
        int i = 0;

        while (i < keys.length) {
            DataProvider provider = graph.getDataProvider(keys[i]);
            if (provider instanceof DataAcceptor) {
                this.addDataProvider(keys[i], new WritableFallbackProvider(this, provider));
                if (flag == 0) {
                    i++;
                    continue;
                }
            }

            this.addDataProvider(keys[i], new FallbackDataProvider(this, provider));
            ++i;
            if (flag != 0) {
                break;
            }
        }

    }

    private void mapNodes(GraphInterface graph) {
        int flag = LayoutGraph.flowFlag;
        Iterator it = graph.nodeIterator();

        while (it.hasNext()) {
            this.createNode(it.next());
            if (flag != 0) {
                break;
            }
        }

    }

    private void mapEdges(GraphInterface graph) {
        int flag = LayoutGraph.flowFlag;
        Iterator it = graph.edgeIterator();

        while (it.hasNext()) {
            this.createEdge(it.next());
            if (flag != 0) {
                break;
            }
        }

    }

    /**
     * Creates a copy edge between the copies of the original's endpoints and records the link both
     * ways. It wraps the DataAccess edge layout in a DefaultEdgeLayout. It also copies box,
     * parameter, model and placement policy from the edge labels into new DefaultLabelLayoutInfo
     * objects in the same order, which applyLayout relies on when it copies back by index.
     */
    public Edge createEdge(Object edge) {
        int flag = LayoutGraph.flowFlag;

        Edge result = this.newEdge((Node3) this.graphElements.get(this.graph.getSource(edge)), (Node3) this.graphElements.get(this.graph.getTarget(edge)));
        this.edgeKeys.setObject(result, edge);
        this.graphElements.put(edge, result);
        this.edgeLayouts.setObject(result, new DefaultEdgeLayout(this.dataAccess.edgeLayout(edge)));
        LabelLayoutInfo[] srcBends = this.dataAccess.edgeLabelLayouts(edge);
        // Has the same length as the source array, so an edge without labels gets an empty array,
        // not null.
        LabelLayoutInfo[] targetBends = new LabelLayoutInfo[srcBends.length];

        int i = 0;
        while (i < targetBends.length) {
            DefaultLabelLayoutInfo info = new DefaultLabelLayoutInfo();
            info.setBox(srcBends[i].getBox());
            info.setParameter(srcBends[i].getParameter());
            info.setModel(srcBends[i].getModel());
            info.setPlacementPolicy(srcBends[i].getPlacementPolicy());

            targetBends[i] = info;
            // The owner link serves getEdgeOfBend. The source link lets FallbackDataProvider
            // translate this label back to the original.
            this.bendOwners.put(targetBends[i], result);
            this.bendSources.put(targetBends[i], srcBends[i]);
            ++i;
            if (flag != 0) {
                return result;
            }

            if (flag != 0) {
                break;
            }
        }

        this.edgeBends.setObject(result, targetBends);
        return result;
    }

    /**
     * Creates an unconnected copy node and records the link both ways. It wraps the DataAccess
     * bounds in a DefaultNodeLayout and copies box, parameter and model from the labels into
     * NodeLabelKey objects in the original order. Unlike edge labels, no placement policy is
     * copied.
     */
    public Node3 createNode(Object node) {
        int flag = LayoutGraph.flowFlag;

        Node3 n = this.newNode();
        this.graphElements.put(node, n);
        this.nodeKeys.setObject(n, node);
        this.nodeLayouts.setObject(n, new DefaultNodeLayout(this.dataAccess.nodeLayout(node)));
        NodeLabel2[] srcLabels = this.dataAccess.nodeLabelLayouts(node);
        NodeLabel2[] targetLabels = new NodeLabel2[srcLabels.length];

        int i = 0;
        while (i < targetLabels.length) {
            NodeLabelKey label = new NodeLabelKey();
            label.setBox(srcLabels[i].getBox());
            label.setParameter(srcLabels[i].getParameter());
            label.setModel(srcLabels[i].getModel());
            targetLabels[i] = label;
            this.labelOwners.put(targetLabels[i], n);
            this.labelSources.put(targetLabels[i], srcLabels[i]);

            ++i;
            if (flag != 0) {
                return n;
            }

            if (flag != 0) {
                break;
            }
        }

        this.nodeLabels.setObject(n, targetLabels);
        return n;
    }

    /**
     * Copies made through this factory pass through createNode and createEdge, so they are
     * recorded in the mapping tables.
     */
    protected CopyFactory createFactory() {
        return new MapperFactory(this);
    }

    /**
     * Nodes are synced before edges so that edges created here can find copies of newly added
     * endpoint nodes.
     */
    public void syncMappings() {
        this.syncNodes();
        this.syncEdges();
    }

    /**
     * Builds a key set from the mapper's edge collection plus the original's edges. It removes
     * copy edges whose recorded original is not in the set, then creates copies for set members
     * that have no copy still in a graph.
     */
    private void syncEdges() {
        int flag = LayoutGraph.flowFlag;
        HashSet graphEdgeKeys = new HashSet(this.edgeCollection());
        Iterator it = this.graph.edgeIterator();

        collect:
        {
            while (it.hasNext()) {
                graphEdgeKeys.add(it.next());
                if (flag != 0) {
                    break collect;
                }
            }

            // remove edges whose original no longer exists
            EdgeCursor cursor = this.edges();
            while (cursor.ok()) {
                Edge e = cursor.edge();
                Object key = this.getEdgeKey(e);
                if (flag != 0) {
                    break;
                }

                if (!graphEdgeKeys.contains(key)) {
                    this.removeEdge(e);
                }

                cursor.next();
            }

            it = graphEdgeKeys.iterator();
        }

        // create copies for originals that are not mapped yet
        while (it.hasNext()) {
            Object key = it.next();
            Edge e = this.getEdgeForKey(key);
            // graphElements is private to this class and keeps the entry of a removed copy, so a
            // copy whose getGraph() is null counts as missing. Example: an original edge whose
            // copy was removed finds that stale copy, sees no graph, and gets a fresh copy from
            // createEdge, which overwrites the entry.
            if (e != null && e.getGraph() != null) {
                continue;
            }

            this.createEdge(key);
            if (flag != 0) {
                break;
            }
        }

    }

    /**
     * Works like syncEdges for nodes: the key set comes from the node collection plus the
     * original's nodes. Unmatched copies are removed, and keys without a live copy get one.
     */
    private void syncNodes() {
        int flag = LayoutGraph.flowFlag;
        HashSet graphNodeKeys = new HashSet(this.nodeCollection());
        Iterator it = this.graph.nodeIterator();

        collect:
        {
            while (it.hasNext()) {
                graphNodeKeys.add(it.next());
                if (flag != 0) {
                    break collect;
                }
            }

            // remove nodes whose original no longer exists
            NodeCursor cursor = this.nodes();
            while (cursor.ok()) {
                Node3 node = cursor.node();
                Object key = this.getNodeKey(node);
                if (flag != 0) {
                    break;
                }

                if (!graphNodeKeys.contains(key)) {
                    this.removeNode(node);
                }

                cursor.next();
            }

            it = graphNodeKeys.iterator();
        }

        // create copies for originals that are not mapped yet
        while (it.hasNext()) {
            Object key = it.next();
            Node3 node = this.getNodeForKey(key);
            // Uses the same stale-entry rule as edges: a copy that has left its graph is
            // recreated.
            if (node != null && node.getGraph() != null) {
                continue;
            }

            this.createNode(key);
            if (flag != 0) {
                break;
            }
        }

    }

    /**
     * Never returns null. A copy with no stored bounds gets a fresh DefaultNodeLayout, which is
     * stored so later calls see the same object.
     */
    public NodeBounds getNodeLayout(Node3 node) {
        NodeBounds layout = (NodeBounds)this.nodeLayouts.getObject(node);
        if (layout == null) {
            layout = new DefaultNodeLayout();
            this.nodeLayouts.setObject(node, layout);
        }

        return (NodeBounds)layout;
    }

    public BendList getEdgeLayout(Edge edge) {
        BendList points = (BendList)this.edgeLayouts.getObject(edge);
        if (points == null) {
            points = new DefaultEdgeLayout();
            this.edgeLayouts.setObject(edge, points);
        }

        return (BendList)points;
    }

    /**
     * Returns an empty array rather than null for a node with no labels, and stores it so repeated
     * calls return the same array.
     */
    public NodeLabel2[] getNodeLabels(Node3 node) {
        NodeLabel2[] labels = (NodeLabel2[])this.nodeLabels.getObject(node);
        if (labels == null) {
            labels = new NodeLabel2[0];
            this.nodeLabels.setObject(node, labels);
        }

        return labels;
    }

    public LabelLayoutInfo[] getEdgePoints(Edge edge) {
        LabelLayoutInfo[] points = (LabelLayoutInfo[])this.edgeBends.getObject(edge);
        if (points == null) {
            points = new LabelLayoutInfo[0];
            this.edgeBends.setObject(edge, points);
        }

        return points;
    }

    /**
     * Returns null for labels that createNode did not make, since HashMap.get returns null for
     * absent keys.
     */
    public Node3 getNodeOfLabel(NodeLabel2 label) {
        return (Node3) this.labelOwners.get(label);
    }

    public Edge getEdgeOfBend(LabelLayoutInfo bend) {
        return (Edge) this.bendOwners.get(bend);
    }

    /**
     * The returned access reads this mapper's copies when given original keys.
     */
    public DataAccess createDataAccess() {
        return new LayoutDataAccess(this);
    }

    /**
     * Writes the copy graph back to the original through the DataAccess, always keyed by the
     * recorded original. For nodes it writes bounds and label parameters; for edges it writes end
     * points, point lists and label parameters.
     */
    public void applyLayout() {
        int flag = LayoutGraph.flowFlag;

        NodeCursor nc = this.nodes();

        nodeLoop:
        while (nc.ok()) {
            Node3 node = nc.node();
            Object nk = this.nodeKeys.getObject(node);
            if (flag != 0) {
                break;
            }

            NodeBounds ni = this.getNodeLayout(node);
            if (ni != null) {
                NodeBounds cni = this.dataAccess.nodeLayout(nk);
                // Location is set before size, and both come from the copy's bounds.
                cni.setLocation(ni.getX(), ni.getY());
                cni.setSize(ni.getWidth(), ni.getHeight());
            }

            NodeLabel2[] srcLabels = this.getNodeLabels(node);
            if (srcLabels != null) {
                // The loop runs over the original's labels and reads the copy label at the same
                // index. createNode built the copy array with the same length and order, so with
                // two labels, copy 0 feeds label 0 and copy 1 feeds label 1.
                NodeLabel2[] labels = this.dataAccess.nodeLabelLayouts(nk);

                int i = 0;
                while (i < labels.length) {
                    labels[i].setParameter(srcLabels[i].getParameter());
                    ++i;
                    if (flag != 0) {
                        break nodeLoop;
                    }
                }
            }

            nc.next();
        }

        EdgeCursor ec = this.edges();

        edgeLoop:
        while (ec.ok()) {
            Edge edge = ec.edge();
            // The original edge recorded by createEdge keys every DataAccess call for this edge.
            Object ek = this.edgeKeys.getObject(edge);

            BendList eli = this.getEdgeLayout(edge);
            if (eli != null) {
                BendList celi = this.dataAccess.edgeLayout(ek);
                celi.addPoint(eli.getSourcePoint());
                celi.removePoint(eli.getTargetPoint());
                Point2 elip;
                if (celi.getSide() != eli.getSide()) {
                    // point count differs: rebuild the point list
                    celi.clear();
                    // Example: if the copy has 3 points and the original has 2, the original is
                    // cleared and the copy's 3 points are passed to setOffset in order.
                    int i = 0;
                    while (i < eli.getSide()) {
                        elip = eli.getPoint(i);
                        celi.setOffset(elip.getX(), elip.getY());
                        ++i;
                        if (flag != 0) {
                            continue edgeLoop;
                        }
                    }
                } else {
                    // With equal counts, points are overwritten in place by index and the
                    // original's list is kept.
                    int i = 0;
                    while (i < eli.getSide()) {
                        elip = eli.getPoint(i);
                        celi.setPoint(i, elip.getX(), elip.getY());
                        ++i;
                        if (flag != 0) {
                            continue edgeLoop;
                        }
                    }
                }
            }

            LabelLayoutInfo[] lis = this.getEdgePoints(edge);
            if (lis != null) {
                // As with node labels, the original's array bounds the loop, and copy labels are
                // read at the same index.
                LabelLayoutInfo[] cli = this.dataAccess.edgeLabelLayouts(ek);

                int i = 0;
                while (i < cli.length) {
                    cli[i].setParameter(lis[i].getParameter());
                    ++i;
                    if (flag != 0) {
                        break edgeLoop;
                    }
                }
            }

            ec.next();
            if (flag != 0) {
                break;
            }
        }

    }

    public Object getNodeKey(Node3 node) {
        return this.nodeKeys.getObject(node);
    }

    public Object getEdgeKey(Edge edge) {
        return this.edgeKeys.getObject(edge);
    }

    /**
     * Shares graphElements with getEdgeForKey, so passing an edge key here fails the cast.
     */
    public Node3 getNodeForKey(Object key) {
        return (Node3) this.graphElements.get(key);
    }

    public Edge getEdgeForKey(Object key) {
        return (Edge) this.graphElements.get(key);
    }

    public GraphInterface getGraph() {
        return this.graph;
    }

    public DataAccess getDataAccess() {
        return this.dataAccess;
    }

    /**
     * These package-level accessors give the helper classes the live tables themselves, not
     * copies.
     */
    static TypedStore nodeKeysOf(LayoutMapper mapper) {
        return mapper.nodeKeys;
    }

    static EdgeMap edgeKeysOf(LayoutMapper mapper) {
        return mapper.edgeKeys;
    }

    static Map labelSourcesOf(LayoutMapper mapper) {
        return mapper.labelSources;
    }

    static Map bendSourcesOf(LayoutMapper mapper) {
        return mapper.bendSources;
    }

    static Map graphElementsOf(LayoutMapper mapper) {
        return mapper.graphElements;
    }
}

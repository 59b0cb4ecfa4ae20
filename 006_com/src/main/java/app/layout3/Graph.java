/*
 * Keeps a graph in which each node and each edge carries a realizer object holding its geometry,
 * selection flags and labels, and routes most queries and edits through those realizers. New nodes
 * and edges get realizers from two prototype factories and are wrapped in NodeWrapper and
 * ContainerEdge objects; a GraphEvent is fired for each one when graph listeners exist. Selection,
 * bounds and move operations walk nodes, edges and bends with cursors, and the bulk ones are
 * enclosed in firePreEvent and firePostEvent calls. Three separate listener channels exist: a
 * single eventListener for node and edge change notices, nodeListeners for object changes and
 * edgeListeners for property changes. A label list with an optional active label, a URL, a
 * controller and keyed data providers are also held here.
 */
package app.layout3;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.layout3.NodePort;
import app.layout.EdgePort;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.GraphEvent;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.layout3.editor.GraphEditorHelper;
import graph.transform.CopyFactory;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A LayoutGraph that keeps a NodeRealizer realizer for every node and an
 * EdgeRealizer for every edge. The realizers also serve as the layout data
 * of the nodes and edges.
 */
public class Graph extends LayoutGraph {

    /**
     * The Node Factory used to create new Nodes.
     */
    private NodeRealizer factory;
    /**
     * The Edge Factory used to create new Edges.
     */
    private EdgeRealizer edgeFactory;
    /**
     * The list of labels that belong to this graph
     */
    private ChainList labelList;
    /**
     * The list of listeners that belong to this graph
     */
    private ChainList listenerList;
    /**
     * The active label of this graph
     */
    private Element2 activeLabel;
    /**
     * The URL of this graph
     */
    private URL url;

    /**
     * The controller of this graph.
     *
     * @see #getController
     */
    private GraphEditorHelper controller;

    /**
     * Listener notified about changed nodes and edges.
     */
    private GraphEventListener eventListener;

    /**
     * Listeners notified by fireObjectChanged.
     */
    private ArrayList nodeListeners;

    /**
     * Listeners notified by firePropertyChanged.
     */
    private ArrayList edgeListeners;

    /**
     * Data providers by key (see addDataProvider).
     */
    private final HashMap dataProviders = new HashMap();

    /**
     * A new CopyFactoryImpl is built on every call, so no two callers share one instance.
     */
    protected CopyFactory createRenderer() {
        return new CopyFactoryImpl();
    }


    /**
     * Constructor
     */
    public Graph() {
        // The node prototype is a ProxyNode and the edge prototype a DefaultEdgeRealizer. init
        // must run before createNode or createEdge, because those methods duplicate these
        // prototypes.
        init(new ProxyNode(), new DefaultEdgeRealizer());
    }

    /**
     * Clone Constructor.
     */
    public Graph(Graph graph) {
        // Copies every node of the source graph by passing its full node cursor to the
        // two-argument constructor.
        this(graph, graph.nodes());
    }

    /**
     * Clone constructor.
     */
    public Graph(Graph graph, Cursor2 nodeCandidates) {
        // The base class copies the structure for the candidate nodes. init then stores the
        // results of duplicate() and createCopy() of the source's prototypes, not the prototype
        // objects themselves.
        super(graph, nodeCandidates);
        init(graph.factory.duplicate(),
                graph.edgeFactory.createCopy());
    }

    /**
     * Initialization.
     */
    private void init(NodeRealizer nodeFactory, EdgeRealizer edgeFactory) {
        // Both constructors end here. init creates the four lists after the super call, so a
        // copied graph starts with no labels and no listeners, whatever the source held.
        this.factory = nodeFactory;
        this.edgeFactory = edgeFactory;
        labelList = new ChainList();
        listenerList = new ChainList();
        nodeListeners = new ArrayList();
        edgeListeners = new ArrayList();
    }

    /**
     * Returns a copy of this Graph.
     */
    public app.linked.Graph copy() {
        // Goes through the clone constructor, so the copy keeps all nodes plus copies of this
        // graph's two factories.
        return new Graph(this);
    }

    /**
     * Returns an empty Graph.
     */
    public app.linked.Graph createEmpty() {
        // The empty graph uses the default ProxyNode and DefaultEdgeRealizer prototypes, not this
        // graph's current factories.
        return new Graph();
    }

    //############################################################################
    //# EDIT

    //############################################################################


    public void connect(
            Edge e,
            Node3 start, Edge ep, int se,
            Node3 end, Edge eq, int te) {
        // The base class reattaches the edge first. Only then does the edge's realizer get
        // refresh(), so it sees the new ends. An edge with no realizer is skipped.
        super.connect(e, start, ep, se, end, eq, te);
        EdgeRealizer r = getEdgeRealizer(e);
        if (r != null)
            r.refresh();
    }

    public void connect(
            Edge e,
            Node3 start, Node3 end) {
        // Same order as the six-argument form: reconnect first, then refresh the realizer if there
        // is one.
        super.connect(e, start, end);
        EdgeRealizer r = getEdgeRealizer(e);
        if (r != null)
            r.refresh();
    }

    /**
     * Puts a removed edge back; its realizer is tied to it again.
     */
    public void reInsertEdge(Edge e) {
        // The realizer is reattached only after the base class has put the edge back into the
        // graph.
        super.reInsertEdge(e);
        EdgeRealizer r = getEdgeRealizer(e);
        if (r != null)
            r.attachTo(e);
    }

    /**
     * Registers a data provider under the key (a null provider removes the key).
     */
    public void addDataProvider(Object key, DataProvider provider) {
        // A null provider deletes the key. For example, put(k, p) followed by addDataProvider(k,
        // null) leaves no entry, and getDataProvider(k) then returns null.
        if (provider == null)
            dataProviders.remove(key);
        else
            dataProviders.put(key, provider);
    }

    public DataProvider getDataProvider(Object key) {
        // Returns null for a key that was never registered or has been removed.
        return (DataProvider) dataProviders.get(key);
    }

    //############################################################################

    public void setController(GraphEditorHelper c) {
        // The controller is only stored here and returned by getController; nothing else in this
        // class reads it.
        controller = c;
    }

    /**
     * Returns the Controller that manages this Graph.
     */
    public GraphEditorHelper getController() {
        return controller;
    }

    /**
     * Creates a new edge using a copy of the edge factory.
     */
    public Edge createEdge(Node3 start, Node3 end) {
        // Each new edge gets a fresh createCopy() result rather than the prototype object itself.
        return createEdge(start, end, edgeFactory.createCopy());
    }

    /**
     * Creates a new edge drawing.
     */
    public Edge createEdge(Node3 start, Node3 end, EdgeRealizer r) {
        // Delegates with null start and end ports and 0 for both indices.
        return createEdge(start, null, end, null, 0, 0, r);
    }

    /**
     * Delegate for createEdge( Node3, Edge, Node3, Edge, int, int, EdgeRealizer );
     */
    public Edge createEdge(Node3 startNode, Edge startPort, Node3 endNode, Edge endPort,
                           int sourceIndex, int targetIndex) {
        return createEdge(
                startNode, startPort,
                endNode, endPort,
                sourceIndex, targetIndex,
                edgeFactory.createCopy());
    }

    /**
     * Created a new Edge within the Graph. This will also fire a graph event
     * whenever graph listeners are present.
     */
    public Edge createEdge(
            Node3 startNode, Edge startPort,
            Node3 endNode, Edge endPort,
            int sourceIndex, int targetIndex,
            EdgeRealizer realizer
    ) {
        // The realizer is handed to the ContainerEdge, and getEdgeRealizer later reads it back
        // from the edge's handler field. Edge creation fires a GraphEvent of type 1 (addNode uses
        // 0), and the event is built only when hasGraphListeners is true.
        Edge e = new ContainerEdge(this, startNode, startPort, endNode, endPort,
                sourceIndex, targetIndex, realizer);
        if (hasGraphListeners())
            fireGraphEvent(
                    new GraphEvent(this, (byte) 1, e)
            );
        return e;
    }

    /**
     * Creates a new Node drawing.
     */
    public Node3 createNode() {
        // The duplicated prototype keeps whatever center, size and text the factory has.
        return addNode(factory.duplicate());
    }

    /**
     * Creates a new Node3 drawing at a certain position.
     */
    public Node3 createNode(double xx, double yy) {
        // Each createNode overload duplicates the factory, adjusts the copy, and passes it to
        // addNode, so the factory itself is never modified.
        NodeRealizer realizer = factory.duplicate();
        realizer.setCenter(xx, yy);
        return addNode(realizer);
    }

    /**
     * Creates a new Node3 drawing with a certain position and label.
     */
    public Node3 createNode(double xx, double yy, String label) {
        NodeRealizer realizer = factory.duplicate();
        realizer.setCenter(xx, yy);
        realizer.setText(label);
        return addNode(realizer);
    }

    /**
     * Creates a new Node3 drawing with a certain position, size, and label.
     */
    public Node3 createNode(
            double xx, double yy,
            double width, double height,
            String label) {
        NodeRealizer realizer = factory.duplicate();
        realizer.setSize(width, height);
        realizer.setCenter(xx, yy);
        realizer.setText(label);
        return addNode(realizer);
    }

    /**
     * Creates and adds a new Node3 with a certain realizer.
     * This will also fire a graph event whenever graph listeners
     * are present.
     */
    public Node3 addNode(NodeRealizer realizer) {
        // NodeWrapper keeps the realizer in its realizer field, which is what getNodeRealizer
        // reads.
        Node3 v = new NodeWrapper(this, realizer);
        if (hasGraphListeners())
            fireGraphEvent(
                    new GraphEvent(this, (byte) 0, v)
            );
        return v;
    }

    /**
     * Computes and returns the bounds enclosing this Graph.
     */
    public Rectangle getBounds() {
        // The start rectangle (0,0,-1,-1) has negative size, which java.awt treats as empty. An
        // empty graph returns it unchanged. Nodes are added first, then edges, each realizer
        // growing r in place. When NodeRealizer.probe is true, both loops are skipped and the
        // empty rectangle is returned.
        boolean aZ = NodeRealizer.probe;
        Rectangle r = new Rectangle(0, 0, -1, -1);
        EdgeCursor e;
        NodeCursor v = nodes();
        if (!aZ) {
            while (v.hasCurrent()) {
                getNodeRealizer(v.node()).expandBounds(r);
                v.advance();
                if (aZ) {
                    break;
                }
            }
            e = edges();
        } else
            e = edges();
        if (!aZ) {
            while (e.hasCurrent()) {
                getEdgeRealizer(e.edge()).addBoundsTo(r);
                e.advance();
                if (aZ) {
                    break;
                }
            }
        }
        return r;
    }

    public Rectangle getBoundsOfType(byte type) {
        boolean aZ = NodeRealizer.probe;
        // Returns the empty (0,0,-1,-1) rectangle when nothing matches. For example, asking for
        // type 2 when no node has layer 2 and no edge has type 2 gives width -1.
        Rectangle r = new Rectangle(0, 0, -1, -1);
        EdgeCursor e;
        NodeCursor v = nodes();
        if (!aZ) {
            while (v.hasCurrent()) {
                // Nodes are filtered by their layer, edges by comparing getType.
                NodeRealizer nr = getNodeRealizer(v.node());
                if (nr.getLayer() == type) nr.expandBounds(r);
                v.advance();
                if (aZ) {
                    break;
                }
            }
            e = edges();
        } else
            e = edges();
        if (!aZ) {
            while (e.hasCurrent()) {
                EdgeRealizer edgeRel = getEdgeRealizer(e.edge());
                if (edgeRel.getType() == type) {
                    edgeRel.addBoundsTo(r);
                }
                e.advance();
                if (aZ) {
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Assigns the specified type to all node and edge realizers of this Graph.
     */
    public void setType(byte type) {
        // Nodes get the value as their layer and edges as their type, so a later getBoundsOfType
        // with the same value covers the whole graph.
        boolean aZ = NodeRealizer.probe;
        EdgeCursor e;
        NodeCursor v = nodes();
        if (!aZ) {
            while (v.hasCurrent()) {
                getNodeRealizer(v.node()).setLayer(type);
                v.advance();
                if (aZ) {
                    break;
                }
            }
            e = edges();
        } else
            e = edges();
        if (!aZ) {
            while (e.hasCurrent()) {
                getEdgeRealizer(e.edge()).setType(type);
                e.advance();
                if (aZ) {
                    break;
                }
            }
        }
    }

    /**
     * Moves the whole graph so that its bounding box starts at x,y.
     */
    public Rectangle moveTo(double x, double y) {
        // The bounds are read before anything moves. Example: bounds at (10,20) and moveTo(100,50)
        // give dx=90 and dy=30. Every node is translated and every bend is moved by that offset,
        // and the returned rectangle keeps the old size at (100,50).
        Rectangle r = getBounds();

        double dx = x - r.getX();
        double dy = y - r.getY();

        moveNodes(nodes(), dx, dy);
        // Only bends are moved for edges, through the bend iterator returned by getEdges.
        moveEdges(getEdges(), dx, dy);
        // The location is cast to int, so fractional targets are truncated in the returned
        // rectangle only; the nodes themselves receive the exact dx and dy.
        r.setLocation((int) x, (int) y);
        return r;
    }

    /**
     * Returns a cursor over all bends of this Graph.
     */
    public BendIterator getEdges() {
        // Despite its name, this yields the bends of all edges, not the edges. moveTo, canDelete,
        // getSelectedBends and updateBounds all use it.
        return new EdgeBendIterator(this);
    }

    /**
     * Sets the Realizer used to create new Node's within this Graph.
     */
    public void setNodeFactory(NodeRealizer factory) {
        // Affects only nodes created after this call; existing realizers are left as they are. The
        // copy constructor duplicates whatever factory is set at copy time.
        this.factory = factory;
    }

    /**
     * Sets the Realizer used to create new Edge's within this Graph.
     */
    public void setEdgeFactory(EdgeRealizer factory) {
        // Like setNodeFactory, this changes only edges created afterwards by the createEdge
        // overloads that take no realizer.
        this.edgeFactory = factory;
    }

    /**
     * Returns the Realizer used to create new Node's within this Graph.
     */
    public NodeRealizer getNodeFactory() {
        return factory;
    }

    /**
     * Returns the Realizer used to create new Edge's within this Graph.
     */
    public EdgeRealizer getEdgeFactory() {
        return edgeFactory;
    }

    /**
     * Returns the Realizer of a specified Node3.
     */
    public NodeRealizer getNodeRealizer(Node3 node) {
        // Every node must be a NodeWrapper, as addNode creates; any other Node3 throws
        // ClassCastException here. Almost every method of this class goes through this lookup.
        return ((NodeWrapper) node).realizer;
    }

    /**
     * Returns the Realizer of a specified Edge.
     */
    public EdgeRealizer getEdgeRealizer(Edge edge) {
        // Every edge must be a ContainerEdge, as createEdge builds; any other Edge throws
        // ClassCastException.
        return ((ContainerEdge) edge).handler;
    }

    /**
     * Assigns a Realizer to a specified Node3.
     */
    public void setNodeRealizer(Node3 node, NodeRealizer realizer) {
        // The old realizer is captured before the swap so the "realizer" property event can report
        // both. attachToDrawing runs before the wrapper field is reassigned, and the edgeListeners
        // are told last.
        NodeRealizer old = ((NodeWrapper) node).realizer;
        realizer.attachToDrawing(node);
        ((NodeWrapper) node).realizer = realizer;
        firePropertyChanged(node, "realizer", old, realizer);
    }

    /**
     * Assigns a Realizer to a specified Edge.
     */
    public void setEdgeRealizer(Edge edge, EdgeRealizer r) {
        // Same order as setNodeRealizer: capture the old handler, attach the new realizer, store
        // it, then fire the "realizer" property event.
        EdgeRealizer old = ((ContainerEdge) edge).handler;
        r.attachTo(edge);
        ((ContainerEdge) edge).handler = r;
        firePropertyChanged(edge, "realizer", old, r);
    }

    /**
     * Returns the realizer of the node as its layout data.
     */
    public NodeBounds getNodeData(Node3 node) {
        return getNodeRealizer(node);
    }

    /**
     * Returns the realizer of the edge as its layout data.
     */
    public app.layout.BendList getEdgeData(Edge edge) {
        return getEdgeRealizer(edge);
    }

    //############################################################################
    //# PROPERTIES

    /**
     * Returns the labels of the realizer of the specified node.
     */
    public NodePort[] getNodeLabels(Node3 node) {
        // Builds a new array of the realizer's connectors, sized from getConnectorCount. The array
        // is a snapshot: adding or removing connectors later does not change it. With
        // NodeRealizer.probe set, only index 0 is filled.
        boolean aZ = NodeRealizer.probe;
        NodeRealizer r = getNodeRealizer(node);
        NodePort[] ports = new NodePort[r.getConnectorCount()];
        int i = 0;
        while ((i < ports.length)) {
            ports[i] = r.getConnector(i);
            i++;
            if (aZ) {
                break;
            }
        }
        return (ports);
    }

    /**
     * Returns the labels of the realizer of the specified edge.
     */
    public EdgePort[] getEdgeLabels(Edge edge) {
        // Same snapshot approach over the edge realizer's labels, sized from labelCount.
        boolean aZ = NodeRealizer.probe;
        EdgeRealizer r = getEdgeRealizer(edge);
        EdgePort[] ports = new EdgePort[r.labelCount()];
        int i = 0;
        while ((i < ports.length)) {
            ports[i] = r.getLabel(i);
            i++;
            if (aZ) {
                break;
            }
        }
        return (ports);
    }

    /**
     * Returns the Node3 the specified NodePort belongs to.
     */
    public Node3 getNodeOfLabel(NodePort label) {
        // The label must be a PortCandidate, or the cast throws ClassCastException.
        return ((PortCandidate) label).getNode();
    }

    /**
     * Returns the Edge the specified EdgePort belongs to.
     */
    public Edge getEdgeOfLabel(EdgePort label) {
        // The label must be an EdgeLabel, or the cast throws ClassCastException.
        return ((EdgeLabel) label).getEdge();
    }

    //############################################################################
    //# SELECTION

    /**
     * Returns true if no node, edge, label, port or bend of this graph
     * is selected.
     */
    public boolean canDelete() {

        // Returns false at the first selected item it meets. Order checked: each node realizer,
        // its connectors, its ports, then each edge realizer, its bends and its labels, then all
        // bends again. A graph with no nodes and no edges yields true.
        boolean aZ = NodeRealizer.probe;

        NodeCursor v = nodes();
        while (v.hasCurrent()) {
            NodeRealizer r = getNodeRealizer(v.node());

            if (r.isSelected()) {
                return (false);
            }

            if (r.getConnectorCount() > 0) {
                int ii = 0;
                while ((ii < r.getConnectorCount())) {
                    if (r.getConnector(ii).isSelected()) {
                        return (false);
                    }
                    ii++;
                    if (aZ) {
                        break;
                    }
                }
            }
            // Ports are visited only when getPartCount is positive, and each item from ports() is
            // cast to EdgeRealizer2.
            if (r.getPartCount() > 0) {
                Iterator itor = r.ports();
                while (itor.hasNext()) {
                    if (((EdgeRealizer2) itor.next()).isSelected()) {
                        return (false);
                    }
                }
            }

            v.advance();
            if (aZ) {
                break;
            }
        }
        EdgeCursor e = edges();
        while (e.hasCurrent()) {
            EdgeRealizer r = getEdgeRealizer(e.edge());
            if (r.isSelected()) {
                return (false);
            }
            if (r.bendCount() > 0) {
                BendIterator bItor = r.bends();
                while ((bItor.hasCurrent())) {
                    if (bItor.bend().isSelected()) {
                        return (false);
                    }
                    bItor.advance();
                    if (aZ) {
                        break;
                    }
                }
            }
            if (r.labelCount() > 0) {
                int ii = 0;
                while ((ii < r.labelCount())) {
                    if (r.getLabel(ii).isSelected()) {
                        return (false);
                    }
                    ii++;
                    if (aZ) {
                        break;
                    }
                }
            }

            e.advance();
            if (aZ) {
                break;
            }
        }
        BendIterator l = getEdges();
        while (l.hasCurrent()) {
            if (l.bend().isSelected()) {
                return (false);
            }
            l.advance();
            if (aZ) {
                break;
            }
        }
        return (true);
    }

    public boolean isSingleSelection() {
        // Counts selected nodes plus selected bends only; selected edges and labels do not count.
        // For example, one selected node and one selected bend sum to 2, which gives false.
        return (getSelectedNodes().size() +
                getSelectedBends().size() ==
                1);
    }

    public NodeCursor getSelectedNodes() {
        boolean aZ = NodeRealizer.probe;
        // The selected nodes are copied into a new ElementList, so the returned cursor does not
        // change if selection flags change afterwards.
        ElementList list = new ElementList();
        NodeCursor ns = nodes();
        while (ns.hasCurrent()) {
            boolean f = (getNodeRealizer(ns.node()).isSelected());
            if (f) {
                list.add(ns.node());
            }
            ns.advance();
            if (aZ) {
                break;
            }
        }
        return (list.cursor());
    }

    public EdgeCursor getSelectedEdges() {
        boolean aZ = NodeRealizer.probe;
        // Same snapshot approach as getSelectedNodes, collecting edges whose realizer is selected.
        EdgeList list = new EdgeList();
        EdgeCursor es = edges();
        while (es.hasCurrent()) {
            boolean f = (getEdgeRealizer(es.edge()).isSelected());
            if (f) {
                list.add(es.edge());
            }
            es.advance();
            if (aZ) {
                break;
            }
        }
        return (list.cursor());
    }

    public Cursor2 getSelectedLabels() {
        boolean aZ = NodeRealizer.probe;
        // One ChainList collects the selected edge labels first and then the selected node
        // connectors. The cursor therefore yields both EdgeLabel and PortCandidate objects, and
        // callers must check the type of each element.
        ChainList list = new ChainList();
        EdgeCursor es = edges();
        do {
            if (!es.hasCurrent()) {
                break;
            }
            EdgeRealizer er = getEdgeRealizer(es.edge());
            if (er.labelCount() > 0) {
                int ii = 0;
                while ((ii < er.labelCount())) {
                    EdgeLabel l = er.getLabel(ii);
                    boolean f = (l.isSelected());
                    if (aZ) {
                        break;
                    }
                    if (f) {
                        list.add(l);
                    }
                    ii++;
                    if (aZ) {
                        break;
                    }
                }
            }
            es.advance();
            if (aZ) {
                break;
            }
        } while (!aZ);
        NodeCursor ns = nodes();
        do {
            if (!ns.hasCurrent()) {
                break;
            }
            NodeRealizer nr = getNodeRealizer(ns.node());
            if (nr.getConnectorCount() > 0) {
                int ii = 0;
                while ((ii < nr.getConnectorCount())) {
                    PortCandidate l = nr.getConnector(ii);
                    boolean f = (l.isSelected());
                    if (aZ) {
                        break;
                    }
                    if (f) {
                        list.add(l);
                    }
                    ii++;
                    if (aZ) {
                        break;
                    }
                }
            }
            ns.advance();
            if (aZ) {
                break;
            }
        } while (!aZ);
        return (list.newCursor());
    }

    public BendIterator getSelectedBends() {
        boolean aZ = NodeRealizer.probe;
        // Collects selected bends from all edges into a new BendCollection and returns its bends.
        BendCollection list = new BendCollection();
        BendIterator el = getEdges();
        while (el.hasCurrent()) {
            if (el.bend().isSelected()) {
                list.add(el.bend());
            }
            el.advance();
            if (aZ) {
                break;
            }
        }
        return (list.bends());
    }


    //############################################################################
    //# SETTING ROUTINES

    /**
     * Deselects all nodes, edges, labels, ports and bends.
     */
    public void deselectAll() {
        boolean aZ = NodeRealizer.probe;
        // Pre and post events are fired unconditionally, so listeners are told before and after
        // the whole reset. This method clears nodes, connectors and ports first, then edges, edge
        // labels and bends.
        firePreEvent();

        EdgeCursor e;

        NodeCursor v = nodes();
        if (!aZ) {
            while (v.hasCurrent()) {
                NodeRealizer r = getNodeRealizer(v.node());
                r.setSelected(false);
                if (r.getConnectorCount() > 0) {
                    int ii = 0;
                    while ((ii < r.getConnectorCount())) {
                        r.getConnector(ii).setSelected(false);
                        ii++;
                        if (aZ) {
                            break;
                        }
                        if (aZ) {
                            break;
                        }
                    }
                }
                if (r.getPartCount() > 0) {
                    Iterator itor = r.ports();
                    while ((itor.hasNext()) && (!aZ)) {
                        ((EdgeRealizer2) itor.next()).setSelected(false);
                    }
                }
                v.advance();
                if (aZ) {
                    break;
                }
            }

            e = edges();
        } else
            e = edges();
        outerloop1:
        while (e.hasCurrent()) {
            EdgeRealizer r = getEdgeRealizer(e.edge());
            r.setSelected(false);
            if (aZ) {
                break;
            }
            if (r.labelCount() > 0) {
                int ii = 0;
                while ((ii < r.labelCount())) {
                    r.getLabel(ii).setSelected(false);
                    ii++;
                    if (aZ) {
                        continue outerloop1;
                    }
                    if (aZ) {
                        break;
                    }
                }
            }
            BendIterator bItor = r.bends();
            while (true) {
                if (!bItor.hasCurrent()) {
                    break;
                }
                bItor.bend().setSelected(false);
                bItor.advance();
                if (aZ) {
                    break;
                }
                if (aZ) {
                    break;
                }
            }
            e.advance();
            if (aZ) {
                break;
            }
        }

        firePostEvent();

    }

    public void deselectNodes() {
        // Clears only the node realizers' own flags; connectors and ports keep their selection.
        boolean aZ = NodeRealizer.probe;

        firePreEvent();
        NodeCursor v = nodes();
        while (v.hasCurrent()) {
            NodeRealizer r = getNodeRealizer(v.node());
            r.setSelected(false);
            v.advance();
            if (aZ) {
                break;
            }

            if (aZ) {
                break;
            }
        }
        firePostEvent();
    }

    public void deselectEdges() {
        // Clears only the edge realizers' own flags; bends and labels keep their selection.
        boolean aZ = NodeRealizer.probe;

        firePreEvent();
        EdgeCursor e = edges();
        while (e.hasCurrent()) {
            EdgeRealizer r = getEdgeRealizer(e.edge());
            r.setSelected(false);
            e.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        }
        firePostEvent();
    }

    public void deselectAllEdges() {
        // Despite its name, this clears the selection of every bend through getEdges; edge flags
        // are untouched.
        boolean aZ = NodeRealizer.probe;

        firePreEvent();
        BendIterator l = getEdges();
        while (l.hasCurrent()) {
            l.bend().setSelected(false);
            l.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        }
        firePostEvent();
    }

    public void deselectLabels() {
        // Clears node connectors and edge labels; node ports keep their selection.
        boolean aZ = NodeRealizer.probe;

        firePreEvent();
        NodeCursor v = nodes();
        while (v.hasCurrent()) {
            NodeRealizer r = getNodeRealizer(v.node());
            if (r.getConnectorCount() > 0) {
                int ii = 0;
                while ((ii < r.getConnectorCount())) {
                    r.getConnector(ii).setSelected(false);

                    ii++;
                    if (aZ) {
                        break;
                    }

                    if (aZ) {
                        break;

                    }
                }

            }
            v.advance();
            if (aZ) {
                break;
            }
        }
        EdgeCursor e = edges();
        while (e.hasCurrent()) {
            EdgeRealizer r = getEdgeRealizer(e.edge());
            if (r.labelCount() > 0) {
                int ii = 0;
                while ((ii < r.labelCount())) {
                    r.getLabel(ii).setSelected(false);
                    ii++;
                    if (aZ) {
                        break;
                    }
                    if (aZ) {
                        break;

                    }
                }
            }
            e.advance();
            if (aZ) {
                break;
            }
        }
        firePostEvent();
    }

    public void deselectNodeLabels() {
        // Clears only the node ports, the EdgeRealizer2 items returned by ports(); connectors keep
        // their selection.
        boolean aZ = NodeRealizer.probe;

        firePreEvent();
        NodeCursor v = nodes();
        while (v.hasCurrent()) {
            NodeRealizer r = getNodeRealizer(v.node());
            if (r.getPartCount() > 0) {
                Iterator itor = r.ports();
                while ((itor.hasNext()) && (!aZ)) {
                    ((EdgeRealizer2) itor.next()).setSelected(false);
                }
            }
            v.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        }
        firePostEvent();
    }

    /**
     * Moves all nodes of the cursor by dx,dy.
     */
    public void moveNodes(NodeCursor nc, double dx, double dy) {
        boolean aZ = NodeRealizer.probe;
        // The cursor is rewound first, so even a cursor that has already been consumed moves every
        // node. It is left at its end afterwards.
        nc.reset();
        while (nc.hasCurrent()) {
            getNodeRealizer(nc.node()).translate(dx, dy);
            nc.advance();
            if (aZ) {
                break;
            }
        }
    }

    /**
     * Moves all bends of the cursor by dx,dy.
     */
    public void moveEdges(BendIterator bItor, double dx, double dy) {
        boolean aZ = NodeRealizer.probe;
        // Rewinds the bend iterator first, like moveNodes, then moves each bend by dx and dy.
        bItor.reset();
        while (bItor.hasCurrent()) {
            bItor.bend().moveBy(dx, dy);
            bItor.advance();
            if (aZ) {
                break;
            }
        }
    }

    /**
     * Removes the selected bends and labels from the edge realizers and the
     * selected ports and labels from the node realizers, then removes the
     * selected edges and nodes.
     */
    public void pruneSelection() {
        boolean aZ = NodeRealizer.probe;

        // Pre and post events are fired only when graph listeners exist. The finally block fires
        // the post event even if a removal throws, matching the pre event.
        if (hasGraphListeners()) {
            firePreEvent();
        }
        try {
            EdgeCursor e = edges();
            while (e.hasCurrent()) {
                EdgeRealizer r = getEdgeRealizer(e.edge());
                boolean bendSelected = false;
                // A first scan only detects whether any bend or label of this edge is selected, so
                // fireEdgesChanged is sent just for edges about to change, and before they change.
                BendIterator bItor = r.bends();
                while (bItor.hasCurrent()) {
                    if (bItor.bend().isSelected()) {
                        bendSelected = true;
                        break;
                    }
                    bItor.advance();
                }
                boolean labelSelected = false;
                if (r.labelCount() > 0) {
                    int ii = 0;
                    while ((ii < r.labelCount())) {
                        if (r.getLabel(ii).isSelected()) {
                            labelSelected = true;
                            break;
                        }
                        ii++;
                    }
                }
                if (bendSelected || labelSelected) {
                    fireEdgesChanged(new EdgeList(e.edge()).cursor());
                    // The realizer is fetched again after the notification, so a realizer set
                    // during that call is the one pruned.
                    r = getEdgeRealizer(e.edge());
                    bItor = r.bends();
                    while (bItor.hasCurrent()) {
                        if (bItor.bend().isSelected()) {
                            r.removeBend(bItor.bend());
                        }
                        bItor.advance();
                    }
                    // The index advances only past kept labels. Example: labels [a,b,c] with a and
                    // b selected. At ii=0, a is removed, leaving [b,c]. At ii=0 again, b is
                    // removed, leaving [c]. c is kept, ii becomes 1, and the loop ends.
                    int ii = 0;
                    while ((ii < r.labelCount())) {
                        EdgeLabel label = r.getLabel(ii);
                        if (label.isSelected()) {
                            // the next label moves to this index
                            r.removeLabel(label);
                            continue;
                        }
                        ii++;
                    }
                }
                // The edge itself is removed only after its selected parts have been pruned. Edges
                // are handled before nodes.
                if (r.isSelected()) {
                    removeEdge(e.edge());
                }
                e.advance();
                if (aZ) {
                    break;
                }
            }
            // Nodes get the same two-stage treatment as edges: detect selected ports or
            // connectors, notify via fireNodesChanged, prune, then remove the node if it is
            // selected.
            NodeCursor v = nodes();
            while (v.hasCurrent()) {
                Node3 node = v.node();
                NodeRealizer r = getNodeRealizer(node);
                boolean portSelected = false;
                if (r.getPartCount() > 0) {
                    Iterator itor = r.ports();
                    while (itor.hasNext()) {
                        if (((EdgeRealizer2) itor.next()).isSelected()) {
                            portSelected = true;
                            break;
                        }
                    }
                }
                boolean labelSelected = false;
                if (r.getConnectorCount() > 0) {
                    int ii = 0;
                    while ((ii < r.getConnectorCount())) {
                        if (r.getConnector(ii).isSelected()) {
                            labelSelected = true;
                            break;
                        }
                        ii++;
                    }
                }
                if (portSelected || labelSelected) {
                    fireNodesChanged(new ElementList(node).cursor());
                    r = getNodeRealizer(node);
                    // Parts are removed from the highest index down, so removing one never shifts
                    // an index still to be checked. Example: three parts with 0 and 2 selected.
                    // ii=2 is removed first, then ii=1 is kept, then ii=0 is removed.
                    int ii = r.getPartCount();
                    while (ii-- > 0) {
                        if (r.getPart(ii).isSelected()) {
                            r.removePartAt(ii);
                        }
                    }
                    ii = 0;
                    while ((ii < r.getConnectorCount())) {
                        PortCandidate label = r.getConnector(ii);
                        if (label.isSelected()) {
                            // the next label moves to this index
                            r.removeConnector(label);
                            continue;
                        }
                        ii++;
                    }
                }
                if (r.isSelected()) {
                    removeNode(node);
                }
                v.advance();
                if (aZ) {
                    break;
                }
            }
        } finally {
            if (hasGraphListeners()) {
                firePostEvent();
            }
        }
    }

    //############################################################################
    //# LAYOUT  BOUNDS

    /**
     * Applies the given rectangle to all nodes and selects the bends
     * lying inside of it.
     */
    public void setBounds(Rectangle r) {
        // Passes the rectangle's double-valued position and size to updateBounds.
        updateBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public void updateBounds(double x, double y, double w, double h) {
        // Only ever selects; nothing outside the box is deselected, so the result adds to the
        // current selection. No pre or post events are fired here.
        boolean aZ = NodeRealizer.probe;

        Node3 v;
        NodeCursor nc = nodes();
        while (nc.hasCurrent()) {
            v = nc.node();
            if (getNodeRealizer(v).isInside(x, y, w, h)) {
                // A node inside the box is selected through setNodeSelected, while a bend inside the
                // box is selected straight away below.
                setNodeSelected(v, true);
            }

            nc.advance();
            if (aZ) {
                break;
            }
        }
        BendIterator cursor = getEdges();
        Bend bend;
        do {
            if (!cursor.hasCurrent()) {
                break;
            }
            bend = cursor.bend();
            if (bend.isInBox(x, y, w, h)) {
                bend.setSelected(true);
            }
            cursor.advance();
            if (aZ) {
                break;
            }
        } while (!aZ);
    }

    //############################################################################
    //# BOUND HIT TESTER

    /**
     * Creates a new hit test at x,y.
     */
    public Hit createHandler(
            double x, double y,
            boolean modify) {
        // The same seven integer arguments are passed on every call; only the position and the
        // modify flag vary.
        return new Hit(this, x, y, modify,
                0, 1, 2, 3, 4, 6, 5
        );
    }

    /**
     * Creates a new hit test at x,y with modify set to true.
     */
    public Hit createHandlerAt(double x, double y) {
        return createHandler(x, y, true);
    }

    //############################################################################
    //# LABEL SUPPORT

    public void setNodeLabel(Node3 node, String label) {
        // Sets the realizer's text, the same value the createNode overloads with a label set.
        getNodeRealizer(node).setText(label);
    }

    public String getNodeLabel(Node3 node) {
        return getNodeRealizer(node).getText();
    }

    public void setEdgeLabel(Edge edge, String label) {
        // Stores the text on the edge's realizer; getEdgeLabel reads it back from there.
        getEdgeRealizer(edge).setText(label);

    }

    public String getEdgeLabel(Edge edge) {
        return getEdgeRealizer(edge).getText();
    }

    //############################################################################
    //# SELECTOR SUPPORT

    public void setEdgeSelected(Edge edge, boolean flag) {
        getEdgeRealizer(edge).setSelected(flag);
    }

    public void setLabelSelected(LabelItem label, boolean flag) {
        // Acts on the item directly, without using this graph and without pre or post events.
        label.setSelected(flag);
    }

    public void setEdgesSelected(EdgeCursor edges, boolean flag) {

        boolean aZ = NodeRealizer.probe;
        // An empty cursor returns before any event, so listeners never see an empty pre/post pair.
        // The cursor is consumed and not reset.
        if (!edges.hasCurrent()) {
            return;
        }
        firePreEvent();
        Edge edge;
        do {
            if (!edges.hasCurrent()) {
                break;
            }
            edge = edges.edge();
            getEdgeRealizer(edge).setSelected(flag);
            edges.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        } while (!aZ);
        firePostEvent();
    }

    public void setNodeSelected(Node3 node, boolean flag) {

        // Sets a single realizer flag without pre or post events; updateBounds relies on this for
        // nodes inside the box.
        getNodeRealizer(node).setSelected(flag);

    }

    public void setNodesSelected(NodeCursor nodes, boolean flag) {
        boolean aZ = NodeRealizer.probe;
        if (!nodes.hasCurrent()) {
            return;
        }
        firePreEvent();
        Node3 node;
        do {
            if (!nodes.hasCurrent()) {
                break;
            }
            node = nodes.node();
            getNodeRealizer(node).setSelected(flag);
            nodes.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        } while (!aZ);
        firePostEvent();
    }

    public void setEdgeCursorSelected(BendIterator bItor, boolean flag) {

        boolean aZ = NodeRealizer.probe;
        // Sets the flag on each remaining bend of the iterator between one pre and one post event;
        // an exhausted iterator fires nothing.
        if (!bItor.hasCurrent()) {
            return;
        }
        firePreEvent();
        Bend bend;
        do {
            if (!bItor.hasCurrent()) {
                break;
            }
            bend = bItor.bend();
            bend.setSelected(flag);
            bItor.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        } while (!aZ);
        firePostEvent();
    }

    public void setEdgeLabelsSelected(Edge edge, boolean flag) {
        // Despite its name, this sets the selection of the edge's bends through
        // setEdgeCursorSelected; the edge's labels are unchanged. An edge with bends gets its own
        // pre/post pair.
        setEdgeCursorSelected(getEdgeRealizer(edge).bends(), flag);
    }

    public void setEdgesLabelsSelected(EdgeCursor edges, boolean flag) {

        boolean aZ = NodeRealizer.probe;
        // Events nest here: one outer pre/post pair, plus an inner pair for each edge that has
        // bends.
        if (!edges.hasCurrent()) {
            return;
        }
        firePreEvent();
        Edge edge;
        do {
            if (!edges.hasCurrent()) {
                break;
            }
            edge = edges.edge();
            setEdgeLabelsSelected(edge, flag);
            edges.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        } while (!aZ);
        firePostEvent();

    }

    public void setAllSelected(boolean flag) {
        // Sets the flags of all nodes and of all bends; edge realizer flags and labels are
        // untouched. Listeners receive nested pairs: the outer one, one from setNodesSelected, and
        // one per edge with bends.
        firePreEvent();
        setNodesSelected(nodes(), flag);
        setEdgesLabelsSelected(edges(), flag);
        firePostEvent();
    }

    //############################################################################
    //# SELECTION QUERIES

    public boolean hasSelectedLabel(Edge edge) {
        // Returns the edge realizer's own selected flag, not the selection state of its labels.
        return (getEdgeRealizer(edge).isSelected());
    }

    public boolean isLabelSelected(LabelItem item) {
        return (item.isSelected());
    }

    public boolean isNodeSelected(Node3 node) {
        return (getNodeRealizer(node).isSelected());
    }

    public double getNodeX(Node3 node) {
        return (getNodeRealizer(node).getX());
    }

    public double getNodeY(Node3 node) {
        return (getNodeRealizer(node).getY());
    }

    public double getNodeWidth(Node3 node) {
        return (getNodeRealizer(node).getWidth());
    }

    public double getNodeHeight(Node3 node) {
        return (getNodeRealizer(node).getHeight());
    }

    /**
     * Returns the same getX value as getNodeX.
     */
    public double getNodeMinX(Node3 node) {
        return (getNodeRealizer(node).getX());
    }

    /**
     * Returns the same getY value as getNodeY.
     */
    public double getNodeMinY(Node3 node) {
        return (getNodeRealizer(node).getY());
    }

    public void setNodeLocation(Node3 node, double x, double y) {
        // Passes the coordinates to the realizer's setCenter.
        getNodeRealizer(node).setCenter(x, y);
    }

    public void setNodeSize(Node3 node, double w, double h) {
        getNodeRealizer(node).setSize(w, h);
    }

    public void setNodeCenter(Node3 node, double x, double y) {
        // Passes the coordinates to the realizer's setLocation.
        getNodeRealizer(node).setLocation(x, y);
    }

    //############################################################################
    //# OTHER

    public void setUrl(URL url) {
        // The old URL is read before assignment so the event can carry both values. The event is
        // fired even when old and new are equal, with this graph as the owner.
        URL old = getUrl();
        this.url = url;
        firePropertyChanged(this, "URL", old, url);
    }

    public URL getUrl() {
        return url;
    }

    public void addListener(Boundable listener) {
        // Listeners are only stored here; no method of this class notifies them.
        listenerList.addLastNode(listener);
    }

    public Cursor2 getListeners() {
        return listenerList.newCursor();
    }

    public void removeListener(Boundable listener) {
        listenerList.remove(listener);
    }

    public Cursor2 getLabelCursor() {
        return labelList.newCursor();
    }

    /**
     * @return the active label in this graph, or the first label if
     * no active label is set
     */
    public Element2 getActiveLabel() {
        // An explicitly set label wins. Otherwise the first label in the list is returned, or null
        // when the list is empty.
        if (activeLabel != null)
            return activeLabel;
        if (labelList.size() > 0)
            return (Element2) labelList.peekFirst();
        return null;
    }

    /**
     * Set the active label
     */
    public void setActiveLabel(Element2 label) {
        activeLabel = label;
    }

    /**
     * Adds a label to this graph.
     */
    public void addLabel(Element2 label) {
        labelList.addLastNode(label);
    }

    /**
     * removes a label from this graph.
     */
    public void removeLabel(Element2 label) {
        // The active label is cleared before removal so getActiveLabel cannot return the removed
        // label. Because getActiveLabel falls back to the first label, removing that first label
        // also clears the field, which was already null.
        if (getActiveLabel() == label)
            setActiveLabel(null);
        labelList.remove(label);
    }

    /**
     * Delegates update event to all labels of this graph
     */
    public void updateLabels() {

        boolean aZ = NodeRealizer.probe;
        // Calls repaint on each label in list order.
        Cursor2 cur = labelList.newCursor();
        do {
            if (!cur.hasCurrent()) {
                break;
            }
            ((Element2) cur.current()).repaint();
            cur.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }
        } while (!aZ);
    }

    public void resizeLabels(double x, double y, double width, double height) {
        boolean aZ = NodeRealizer.probe;
        // Gives every label the same view bounds.
        Cursor2 cur = labelList.newCursor();
        do {
            if (!cur.hasCurrent()) {
                break;
            }
            ((Element2) cur.current()).setViewBounds(x, y, width, height);
            cur.advance();
            if (aZ) {
                break;
            }
            if (aZ) {
                break;
            }

        } while (!aZ);
    }

    public void commitLabelEdit() {
        // Commits only when the active label, or the first label used as fallback, is a Canvas. A
        // null label fails the instanceof test, so the method simply returns.
        if (!(getActiveLabel() instanceof Canvas))
            return;
        ((Canvas) getActiveLabel()).commit();
    }

    /**
     * Sets the listener notified about changed nodes and edges.
     */
    public void setEventListener(GraphEventListener listener) {
        // A single listener is held, and each call replaces the previous one. Passing null turns
        // fireEdgesChanged and fireNodesChanged into no-ops.
        eventListener = listener;
    }

    public GraphEventListener getEventListener() {
        return (eventListener);
    }

    public void reselectAll() {
        // Sends cursors over all nodes and then all edges to the eventListener between pre and
        // post events; no selection flag is changed.
        firePreEvent();
        fireNodesChanged(nodes());
        fireEdgesChanged(edges());

        firePostEvent();
    }

    public void fireEdgesChanged(EdgeCursor ec) {
        if (eventListener != null) {
            eventListener.edgesChanged(this, ec);
        }
    }

    public void fireNodesChanged(NodeCursor nc) {
        if (eventListener != null) {
            eventListener.nodesChanged(this, nc);
        }
    }

    public void addNodeListener(SelectionListener l) {
        nodeListeners.add(l);
    }

    public void removeNodeListener(SelectionListener l) {
        nodeListeners.remove(l);
    }

    public Iterator getNodeListeners() {
        return nodeListeners.iterator();
    }

    public void fireObjectChanged(Object item) {
        boolean aZ = NodeRealizer.probe;
        // No SelectionEvent is built when no listener is registered. Listeners are copied into an
        // array first, so a listener that adds or removes listeners during dispatch does not
        // disturb the loop.
        if (nodeListeners.isEmpty()) return;
        SelectionEvent e = new SelectionEvent(this, item);
        SelectionListener[] sa =
                new SelectionListener[nodeListeners.size()];
        nodeListeners.toArray(sa);
        for (int i = 0; i < sa.length; i++) {
            sa[i].objectChanged(e);
            if (aZ) break;
        }
    }

    public void addEdgeListener(EdgeListener l) {
        edgeListeners.add(l);
    }

    public void removeEdgeListener(EdgeListener l) {
        edgeListeners.remove(l);
    }

    public Iterator getEdgeListeners() {
        return edgeListeners.iterator();
    }

    public void firePropertyChanged(Object owner, String name, Object old, Object nu) {
        // Despite the list's name, these listeners receive property changes for nodes, edges and
        // the graph itself, from setNodeRealizer, setEdgeRealizer and setUrl. The array snapshot
        // protects the loop from list changes made during dispatch.
        if (edgeListeners.isEmpty()) return;
        PropertyEvent e = new PropertyEvent(this, owner, name, old, nu);
        EdgeListener[] el =
                new EdgeListener[edgeListeners.size()];
        edgeListeners.toArray(el);
        for (int i = 0; i < el.length; i++) {
            el[i].propertyChanged(e);
        }
    }

}

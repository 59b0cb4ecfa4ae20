/*
 * Draws a heap reference graph whose nodes are heap objects or countable reference groups and
 * whose edges are single references labelled with their description. addReference and its bulk
 * forms find or create nodes through the node maps and skip edges that repeat a target and label.
 * updateLayout then relabels, lays out and refits the view. Selection changes decide which view
 * actions are enabled, and node actions expand neighbours, remove nodes or look for a path.
 * findPath searches the drawn graph first; otherwise it asks the backend, whose answer returns
 * through onPathResult and is drawn in red.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import app.algo.Paths;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Node3;
import app.layout3.Graph;
import app.layout3.Hit;
import app.layout3.Node2;
import app.layout3.EdgeRealizer2;
import app.layout3.NodeRealizer;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.c.request.PathRequest;
import com.zendeno.core.comm.response.ModelUpdate;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.PathStep;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.view.graph.GraphView;
import com.zendeno.frontend.view.graph.GraphViewBase;
import com.zendeno.frontend.view.graph.ExpandableNode;
import com.zendeno.frontend.heapwalker.references.ReferenceQuery;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.FindPathAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.GraphToolbarAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveAllButSelectedAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveItemAction;
import com.zendeno.frontend.views.heap.walker.references.graph.actions.RemoveUnconnectedAction;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class ReferenceGraph extends GraphView {
    /**
     * Maps each heap-object node to its HeapItemDump. It is a synchronized wrapper so that
     * updateLabels can copy its entries while holding the map's own lock, as iterating a
     * synchronized map requires.
     */
    private final Map objectByNode = Collections.synchronizedMap(new HashMap());
    /**
     * Maps each countable-reference node to its ReferenceEntry; each node this class creates goes
     * into either this map or objectByNode, never both.
     */
    private Map referenceByNode = new HashMap();
    /**
     * Reverse lookup shared by both kinds of node: keys are ReferenceEntry objects for countable
     * nodes and HeapItemDump objects for object nodes, so equal keys reuse one node.
     */
    private Map nodeByReference = new HashMap();
    /**
     * Maps each Edge to its ReferenceLabel, used to spot duplicate edges and to supply edge
     * tooltips.
     */
    private Map edgeLabels = new HashMap();
    /**
     * Node fills: BLUE marks objects from the latest selectObjects call, LIGHT_BLUE earlier ones,
     * GRAY is the default, GREEN and SALMON mark countable nodes, and YELLOW marks class objects
     * that are not highlighted.
     */
    private static final Color BLUE = new Color(114, 161, 240);
    private static final Color LIGHT_BLUE = new Color(195, 212, 240);
    private static final Color GRAY = new Color(210, 210, 210);
    private static final Color SALMON = new Color(223, 166, 148);
    private static final Color YELLOW = new Color(255, 228, 25);
    private static final Color GREEN = new Color(153, 204, 102);
    private ReferenceView view;
    private PathSearchOptions pathOptions;
    private LayoutMenu mouseHandler;
    private boolean refreshPending = false;
    /**
     * Node to center on once a backend path result arrives; findPath sets it, and it is cleared
     * after the result is shown or fails.
     */
    Node3 pendingTarget;
    /**
     * Holds one ReferenceQuery per selected node; it is rebuilt on every selection change and
     * handed to the controller to update its actions.
     */
    private List nodeEntries;
    /**
     * Every edge costs 1, so shortestPath minimises the number of references.
     */
    private static final DataProvider UNIT_WEIGHT = new UnitWeight();

    public ReferenceGraph(ReferenceView referenceView) {
        super(referenceView.getProfile(), 1);
        this.view = referenceView;
        this.mouseHandler = new LayoutMenu(this);
        this.installPopupMenu(this.mouseHandler);
        this.setIgnoreWheel(true);
        Graph graph = this.canvas.getGraph();
        NodeRealizer nodeVisual = graph.getNodeFactory();
        nodeVisual.setHeight(nodeVisual.getHeight() * 1.5);
        nodeVisual.setFillColor(GRAY);
        graph.getEdgeFactory().setTargetArrow(Node2.STANDARD);
    }

    /**
     * Clears the drawing and every lookup map together; leaving nodeByReference filled would let
     * getNodeForObject hand back nodes that are no longer in the graph.
     */
    public void reset() {
        this.canvas.getGraph().clear();
        this.objectByNode.clear();
        this.referenceByNode.clear();
        this.nodeByReference.clear();
        this.edgeLabels.clear();
        this.nodeEntries = null;
        this.selectedNode = null;
    }

    public void setLabelsEnabled(boolean enabled) {
        this.setFrozen(enabled);
    }

    public void addReference(ReferenceEntry reference, HeapItemDump dump) {
        this.addReferenceWithHighlight(reference, dump, false);
    }

    /**
     * Draws one reference as an edge into the node for dump, starting from the shared countable
     * node or from the node of the reference's context object. A matching edge is reused and is
     * only recoloured red when highlight is set; otherwise a new edge is created and its label
     * stored.
     */
    public void addReferenceWithHighlight(ReferenceEntry reference, HeapItemDump dump, boolean highlight) {
        if (reference == null) {
            throw new IllegalArgumentException("reference must not be null");
        } else {
            Graph graph = this.canvas.getGraph();
            Node3 node = this.getNodeForObject(dump);
            Node3 node1 = this.getNodeForReference(reference);
            String label = this.describeReference(reference);
            boolean found = false;
            EdgeCursor edgeCursor = node1.outEdges();

            // 查找已存在的、指向同一目标且标签相同的边
            while (edgeCursor.hasCurrent() && !found) {
                Edge edge = edgeCursor.edge();
                ReferenceLabel referenceLabel = (ReferenceLabel)this.edgeLabels.get(edge);
                String existingLabel = referenceLabel != null ? referenceLabel.label : null;
                // Labels match when both are null or are equal strings, so adding the same
                // reference twice yields a single edge.
                found = edge.target().equals(node) && (label == null && existingLabel == null || label != null && label.equals(existingLabel));
                if (highlight && found) {
                    graph.getEdgeRealizer(edge).setLineColor(Color.RED);
                }

                edgeCursor.advance();
            }

            if (!found) {
                Edge newEdge = graph.createEdge(node1, node);
                this.edgeLabels.put(newEdge, new ReferenceLabel(label, reference));
                if (highlight) {
                    graph.getEdgeRealizer(newEdge).setLineColor(Color.RED);
                }
            }

        }
    }

    /**
     * Marks the listed objects as the new selection. Earlier BLUE nodes turn LIGHT_BLUE, and each
     * listed object turns BLUE and is expanded in each direction for which the controller returns
     * a non-negative limit; that also requests those references at level 0.
     */
    public void selectObjects(List list) {
        Graph graph = this.canvas.getGraph();
        Iterator iterator = this.objectByNode.keySet().iterator();

        while (iterator.hasNext()) {
            Node3 objectNode = (Node3)iterator.next();
            NodeRealizer realizer = graph.getNodeRealizer(objectNode);
            if (realizer.getFillColor().equals(BLUE)) {
                realizer.setFillColor(LIGHT_BLUE);
            }
        }

        ReferenceGraphTab tab = this.view.getController();

        HeapItemDump dump;
        ExpandableNode nodeView;
        for (Iterator iterator2 = list.iterator(); iterator2.hasNext(); ) {
            dump = (HeapItemDump) iterator2.next();
            nodeView = (ExpandableNode) graph.getNodeRealizer(this.getNodeForObject(dump));
            nodeView.setFillColor(BLUE);
            int incomingLimit = tab.promptIncomingLimit(dump);
            // A negative limit skips that direction, leaving the expanded flag unset and
            // requesting nothing.
            if (incomingLimit >= 0) {
                nodeView.setLeftExpanded(true);
                tab.requestIncoming(dump, incomingLimit, 0);
            }

            int outgoingLimit = tab.promptOutgoingLimit(dump);
            if (outgoingLimit >= 0) {
                nodeView.setRightExpanded(true);
                tab.requestOutgoing(dump, outgoingLimit, 0);
            }
        }

        this.updateLayout();
        Rectangle unionBounds;
        // With objects selected, the view centers on the first one; with an empty list it fits the
        // whole graph with a 50-unit margin, e.g. bounds (10,20,100,80) give the world rect
        // (-40,-30,200,180).
        if (list.size() > 0) {
            Node3 node = this.getNodeForObject((HeapItemDump) list.get(0));
            this.centerOnNode(node);
        } else {
            unionBounds = graph.getBounds();
            this.canvas.setCenter(unionBounds.getCenterX(), unionBounds.getCenterY());
            this.canvas.setWorldRect((int) unionBounds.getX() - 50, (int) unionBounds.getY() - 50, (int) unionBounds.getWidth() + 100, (int) unionBounds.getHeight() + 100);
            this.canvas.updateView();
        }
    }

    public void addReferences(Collection collection, HeapItemDump dump) {
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            ReferenceEntry reference = (ReferenceEntry) iterator.next();
            this.addReference(reference, dump);
        }

    }

    /**
     * Walks a reference tree depth first, drawing each child reference into dump. A non-countable
     * reference continues the walk with its own context object as the new target, while a
     * countable one ends its branch.
     */
    public void addReferenceTree(ReferencePath referencePath, HeapItemDump dump) {
        Iterator iterator = referencePath.childIterator();

        while (iterator.hasNext()) {
            ReferencePath path = (ReferencePath) iterator.next();
            ReferenceEntry reference = (ReferenceEntry) path.getValue();
            this.addReference(reference, dump);
            if (!reference.isCountable()) {
                this.addReferenceTree(path, reference.getContext());
            }
        }

    }

    public void repaintGraph() {
        this.updateLayout();
        this.repaint();
    }

    public ReferenceView getView() {
        return this.view;
    }

    public LayoutMenu getMouseHandler() {
        return this.mouseHandler;
    }

    @Override
    public void onNodesLoaded(List nodes) {
        super.onNodesLoaded(nodes);
        this.view.getGraphView().refreshGraph();
    }

    @Override
    public void writeExtra(PrintWriter writer, File file) {
        super.writeExtra(writer, file);
        this.view.getGraphView().writeSelectionSteps(writer, file);
    }

    /**
     * Rebuilds nodeEntries from the selection, then enables view actions. Most actions need a
     * selected heap object and an unfrozen graph; store and pin need only some selected node.
     */
    @Override
    protected void onSelectionStateChanged(boolean rebuild) {
        Node3 node = this.getSelectedNode();
        boolean hasNonObjectNode = false;
        Collection selectedNodes = this.getSelectedNodes();
        this.nodeEntries = new ArrayList(selectedNodes.size());
        Iterator iterator = selectedNodes.iterator();

        while (iterator.hasNext()) {
            Node3 selected = (Node3) iterator.next();
            HeapItemDump selectedDump = (HeapItemDump) this.objectByNode.get(selected);
            // Each entry carries either the heap object or the countable reference, with the other
            // side null, since a node sits in only one map.
            this.nodeEntries.add(new ReferenceQuery(selectedDump, (ReferenceEntry) this.referenceByNode.get(selected)));
            if (selectedDump == null) {
                hasNonObjectNode = true;
            }
        }

        this.view.getController().updateActions(this.nodeEntries);

        HeapItemDump dump = (HeapItemDump) this.objectByNode.get(node);
        // 检查 所选节点是否为堆对象 && 未冻结了实例对象操作
        boolean objectSelected = dump != null && !this.isFrozen();

        this.view.loadSettings().setEnabled(objectSelected);
        // dump is null for countable nodes and when nothing is selected; objectSelected
        // short-circuits the next check, so getKind is never called on null.
        this.view.getGridLayout().setEnabled(objectSelected);
        // 检查 objectSelected && (是实例对象 || 是数组对象 || 是类)
        this.view.chooseOutputFile().setEnabled(objectSelected && (dump.getKind() == HeapItemType.INSTANCE_OF_CLASS || dump.getKind() == HeapItemType.OBJECT_ARRAY || dump.getKind() == HeapItemType.CONCRETE_CLASS));
        // 检查 已选择节点 && 未冻结了实例对象操作
        this.view.storeSettings().setEnabled(node != null && !this.isFrozen());
        this.view.getPinAction().setEnabled(node != null && !this.isFrozen());
        this.view.getHideAction().setEnabled(objectSelected);
        // 只有正好选了两个堆对象时才可用
        this.view.getReorderAction().setEnabled(objectSelected && !hasNonObjectNode && selectedNodes.size() == 2);

    }

    @Override
    protected String getTitle() {
        return "Heap walker - Reference Graph";
    }

    /**
     * 鼠标悬停提示
     */
    @Override
    protected String getNodeTooltip(Hit hit) {
        // Only edge hits carry a stored label; any other hit finds no label and yields null.
        ReferenceLabel label = (ReferenceLabel) this.edgeLabels.get(hit.getEdge());
        return label != null ? label.label : null;
    }

    /**
     * Acts only on the selected node while the graph is unfrozen. A node with no outgoing edges
     * triggers chooseOutputFile and any other node triggers loadSettings, each only if that action
     * is currently enabled.
     */
    @Override
    protected void onLayoutChanged() {
        Node3 node = this.getSelectedNode();
        // 对所选节点执行对应的默认动作
        if (node != null && !this.isFrozen()) {
            if (node.outDegree() == 0) {
                if (this.view.chooseOutputFile().isEnabled()) {
                    this.view.chooseOutputFile().actionPerformed(new ActionEvent(this, 0, null));
                }
            } else if (this.view.loadSettings().isEnabled()) {
                this.view.loadSettings().actionPerformed(new ActionEvent(this, 0, null));
            }
        }
    }

    /**
     * Does nothing while frozen. For a heap-object node, expand actions fetch neighbours and the
     * toolbar action shows the GC root path. The removal actions and the path search then act on
     * the whole set, whatever kind of node was clicked.
     */
    @Override
    protected void prepareLayout(Node3 node, LinkedHashSet set, Action action) {
        if (!this.isFrozen()) {
            HeapItemDump dump = (HeapItemDump) this.objectByNode.get(node);
            if (dump != null) {
                if (action instanceof GraphViewBase) {
                    this.applyAction(node, (GraphViewBase)action, dump);
                } else if (action instanceof GraphToolbarAction) {
                    this.view.getController().showGcRootPath(dump);
                }
            }

            if (action instanceof RemoveItemAction) {
                for (Object selectedNode : set) {
                    this.layoutNodes((Node3) selectedNode);
                }
            } else if (action instanceof RemoveUnconnectedAction) {
                this.hideNodesOutside(set);
            } else if (action instanceof RemoveAllButSelectedAction) {
                this.hideNodes(set);
            } else if (action instanceof FindPathAction) {
                // Queued rather than run here, so the path search happens after the current action
                // handling finishes.
                EventQueue.invokeLater(new ShowPathTask(this, set));
            }

        }
    }

    /**
     * Removes the node entirely: its entry in whichever node map holds it, its reverse lookup, its
     * edges and finally the node itself.
     */
    @Override
    protected void layoutNodes(Node3 node) {
        Object reference = this.referenceByNode.remove(node);
        if (reference == null) {
            reference = this.objectByNode.remove(node);
        }

        // reference is the ReferenceEntry or HeapItemDump that keyed the node, so this drops the
        // lookup that getNodeForReference and getNodeForObject consult.
        this.nodeByReference.remove(reference);
        this.removeEdges(node.edges());
        this.canvas.getGraph().removeNode(node);
    }

    /**
     * Before each edge is removed, its source loses its right-expanded flag and its target loses
     * its left-expanded flag, so neither end still shows that side as expanded.
     */
    private void removeEdges(EdgeCursor edgeCursor) {
        Graph graph = this.canvas.getGraph();

        while (edgeCursor.hasCurrent()) {
            Edge edge = edgeCursor.edge();
            ((ExpandableNode) graph.getNodeRealizer(edge.source())).setRightExpanded(false);
            ((ExpandableNode) graph.getNodeRealizer(edge.target())).setLeftExpanded(false);
            graph.removeEdge(edge);
            edgeCursor.advance();
        }

    }

    /**
     * Expands the node left (incoming) and/or right (outgoing) as the action asks. A negative
     * limit aborts the whole call, so cancelling the incoming prompt also skips the outgoing side
     * and the relayout.
     */
    private void applyAction(Node3 node, GraphViewBase graphViewBase, HeapItemDump dump) {
        ExpandableNode nodeView = (ExpandableNode)this.canvas.getGraph().getNodeRealizer(node);
        ReferenceGraphTab tab = this.view.getController();
        if (graphViewBase.getLeft()) {
            int incomingLimit = tab.promptIncomingLimit(dump);
            if (incomingLimit < 0) {
                return;
            }

            nodeView.setLeftExpanded(true);
            tab.requestIncoming(dump, incomingLimit, 0);
        }

        if (graphViewBase.getRight()) {
            int outgoingLimit = tab.promptOutgoingLimit(dump);
            if (outgoingLimit < 0) {
                return;
            }

            nodeView.setRightExpanded(true);
            tab.requestOutgoing(dump, outgoingLimit, 0);
        }

        this.updateLayout();
        this.refreshLater();
    }

    /**
     * Returns the source node for a reference. Each distinct countable reference gets one shared
     * node, created on first use with a path label, green for instance counts and salmon
     * otherwise, and marked expanded on both sides. Any other reference uses the node of its
     * context object.
     */
    private Node3 getNodeForReference(ReferenceEntry reference) {
        Object object;
        if (reference.isCountable()) {
            Node3 node = (Node3)this.nodeByReference.get(reference);
            if (node == null) {
                Graph graph = this.canvas.getGraph();
                node = graph.createNode(0.0, 0.0, this.labelFor(reference));
                this.referenceByNode.put(node, reference);
                this.nodeByReference.put(reference, node);
                object = (ExpandableNode)graph.getNodeRealizer(node);
                if (reference.isInstanceCount()) {
                    ((ExpandableNode)object).setFillColor(GREEN);
                } else {
                    ((ExpandableNode)object).setFillColor(SALMON);
                }

                this.adjustNodeHeight((ExpandableNode) object);
                ((ExpandableNode)object).setLeftExpanded(true);
                ((ExpandableNode)object).setRightExpanded(true);
            }

            object = node;
        } else {
            object = this.getNodeForObject(reference.getContext());
        }

        return (Node3)object;
    }

    /**
     * Labels a countable node with its reference path, described against the session snapshot's
     * index and maps.
     */
    private String labelFor(ReferenceEntry reference) {
        SnapshotView snapshot = ((FrontendFrame)this.getController().getSession()).getSessionView();
        return reference.getPath().describe(snapshot.getIndex(), snapshot.getPrimaryMap(), snapshot.getPropertyMap()).getText();
    }

    /**
     * Edge label: countable references use the same path text as labelFor; others ask their
     * context object to describe the path, or give null when there is no context.
     */
    private String describeReference(ReferenceEntry reference) {
        String str;
        if (reference.isCountable()) {
            SnapshotView snapshot = ((FrontendFrame)this.getController().getSession()).getSessionView();
            str = reference.getPath().describe(snapshot.getIndex(), snapshot.getPrimaryMap(), snapshot.getPropertyMap()).getText();
        } else {
            HeapItemDump dump = reference.getContext();
            if (dump != null) {
                str = dump.describeReference(reference.getPath());
            } else {
                str = null;
            }
        }

        return str;
    }

    /**
     * Finds or creates the node for a heap object, keyed by the dump itself. A new node starts
     * with an empty label, which updateLabels fills in. An object without outgoing references is
     * marked right-expanded at once, since that side has nothing to load.
     */
    private Node3 getNodeForObject(HeapItemDump dump) {
        Node3 object = (Node3)this.nodeByReference.get(dump);
        if (object == null) {
            Graph graph = this.canvas.getGraph();
            object = graph.createNode(0.0, 0.0, "");
            this.objectByNode.put(object, dump);
            this.nodeByReference.put(dump, object);
            ExpandableNode referenceNode = (ExpandableNode)graph.getNodeRealizer(object);
            this.adjustNodeHeight(referenceNode);
            if (!dump.hasOutgoingReferences()) {
                referenceNode.setRightExpanded(true);
            }
        }

        return object;
    }

    /**
     * Applies a flagged relayout first, then refreshes action states and redraws through
     * RebuildTask: directly on the Swing thread, or posted to it from any other thread.
     */
    public void refreshLater() {
        if (this.refreshPending) {
            this.updateLayout();
            this.refreshPending = false;
        }

        Runnable rebuildTask = new RebuildTask(this);
        if (SwingUtilities.isEventDispatchThread()) {
            rebuildTask.run();
        } else {
            SwingUtilities.invokeLater(rebuildTask);
        }

    }

    /**
     * Relabels every heap-object node from a copy of objectByNode's entries. Class objects read as
     * class plus display name and turn yellow unless highlighted. Strings get their resolved value
     * on a second line. When details are on, a description is appended, on the first line for
     * strings and on a new line otherwise.
     */
    private void updateLabels() {
        NodeRealizer node;
        ArrayList arrayList = new ArrayList();
        synchronized (this.objectByNode) {
            arrayList.addAll(this.objectByNode.entrySet());
        }

        Iterator iterator = arrayList.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Node3 objectNode = (Node3) entry.getKey();
            node = this.canvas.getGraph().getNodeRealizer(objectNode);
            EdgeRealizer2 nodeLabel = node.getMainPart();
            boolean highlighted = this.isHighlighted(node);
            HeapItemDump dump = (HeapItemDump) entry.getValue();
            String text;

            if (dump instanceof ClassDump) {
                ClassDump classDump = (ClassDump) dump;
                text = "class " + classDump.getClassInfo().getDisplayName();
                if (!highlighted) {
                    node.setFillColor(YELLOW);
                }
            } else {
                text = dump.getTitle(false);
            }

            String stringValue;
            if (dump.isStringInstance()) {
                stringValue = this.view.getProfile().resolveDisplayString(dump);
                if (this.view.getController().showDetails()) {
                    text = text + " " + this.view.getGraphView().describe(dump);
                }

                if (stringValue != null) {
                    // A 100-character value keeps its first 70 characters followed by ..., 73 in
                    // all; values of 70 or fewer characters stay whole.
                    if (stringValue.length() > 70) {
                        stringValue = stringValue.substring(0, 70) + "...";
                    }

                    text = text + "\n" + stringValue;
                }
            } else if (this.view.getController().showDetails()) {
                text = text + "\n" + this.view.getGraphView().describe(dump);
            }

            nodeLabel.setText(text);
            this.adjustNodeHeight(node);
        }

    }

    /**
     * Keeps selected nodes blue; class nodes are recoloured yellow only when this is false.
     */
    private boolean isHighlighted(NodeRealizer realizer) {
        return realizer.getFillColor().equals(BLUE) || realizer.getFillColor().equals(LIGHT_BLUE);
    }

    /**
     * Relabels first, so node heights are adjusted before the layout runs; the refit of the world
     * rectangle is then queued on the Swing thread.
     */
    public void updateLayout() {
        this.updateLabels();

        try {
            this.applyLayout();
        } catch (RuntimeException ex) {
            // 忽略布局时的异常
        }

        SwingUtils.runOnEdt(new ResetViewTask(this));
    }

    /**
     * Returns the class of the selected node: the heap object's class, or, for a countable node
     * whose reference is a class link, the class looked up by the reference id; otherwise null.
     */
    public HeapClassData getSelectedClass() {
        HeapClassData classData = null;
        Node3 selected = this.getSelectedNode();
        HeapItemDump dump = (HeapItemDump)this.objectByNode.get(selected);
        if (dump != null) {
            classData = dump.getClassInfo();
        } else {
            ReferenceEntry reference = (ReferenceEntry)this.referenceByNode.get(selected);
            if (reference != null && reference.getType().isClassLink()) {
                classData = ((FrontendFrame)this.getController().getSession()).getSessionView().findClass(reference.getId());
            }
        }

        return classData;
    }

    /**
     * Resets every edge to black. When the selection holds exactly two heap objects, it tries a
     * path from the first to the second, then from the second to the first, then one that ignores
     * direction. A found path is drawn red; otherwise the options dialog is shown.
     */
    public void findPath(LinkedHashSet selection) {
        Graph graph = this.canvas.getGraph();
        EdgeCursor edgeCursor = graph.edges();

        while (edgeCursor.hasCurrent()) {
            graph.getEdgeRealizer(edgeCursor.edge()).setLineColor(Color.BLACK);
            edgeCursor.advance();
        }

        // Any other selection size, or a selected countable node, ends here with all edges plain
        // black.
        if (selection.size() == 2) {
            Iterator iterator = selection.iterator();
            Node3 firstNode = (Node3)iterator.next();
            Node3 secondNode = (Node3)iterator.next();
            HeapItemDump firstDump = (HeapItemDump)this.objectByNode.get(firstNode);
            HeapItemDump secondDump = (HeapItemDump)this.objectByNode.get(secondNode);
            if (firstDump != null && secondDump != null) {
                EdgeList edgeList = Paths.shortestPath(graph, firstNode, secondNode, true, UNIT_WEIGHT);
                if (edgeList.size() == 0) {
                    edgeList = Paths.shortestPath(graph, secondNode, firstNode, true, UNIT_WEIGHT);
                }

                if (edgeList.size() == 0) {
                    edgeList = Paths.shortestPath(graph, secondNode, firstNode, false, UNIT_WEIGHT);
                }

                // 图中没有路径时，按搜索选项发出路径请求
                if (edgeList.size() == 0) {
                    // Created when first needed and reused for later searches.
                    if (this.pathOptions == null) {
                        this.pathOptions = new PathSearchOptions((FrontendFrame)this.view.getSession());
                    }

                    this.pathOptions.setShown(true);
                    if (!this.pathOptions.wasCancelled()) {
                        // The second node is remembered so that ShowPendingPathTask can center on
                        // it once the result arrives.
                        this.pendingTarget = secondNode;
                        PathRequest pathRequest = new PathRequest(firstDump.getId(), secondDump.getId(), this.pathOptions.isForwardSearch(), this.pathOptions.isReverseSearch(), this.pathOptions.isUndirectedSearch(), this.pathOptions.isIncludeWeakReferences(), this.pathOptions.isStopAtClasses());
                        this.view.getProfile().requestSetByQuery(pathRequest);
                    }
                } else {
                    EdgeCursor pathCursor = edgeList.cursor();

                    while (pathCursor.hasCurrent()) {
                        graph.getEdgeRealizer(pathCursor.edge()).setLineColor(Color.RED);
                        pathCursor.advance();
                    }
                }
            }
        }

    }

    /**
     * Handles the backend's answer to a PathRequest. Out of memory or a null path list each queue
     * a message and drop pendingTarget. Otherwise every step is drawn as a highlighted edge into
     * its heap object, the graph is laid out again, and the view later centers on the pending
     * target.
     */
    public void onPathResult(ModelUpdate update) {
        List paths = update.getPaths();
        if (update.isOutOfMemory()) {
            SwingUtilities.invokeLater(new ShowInfoTask(this));
            this.pendingTarget = null;
        } else if (paths == null) {
            SwingUtilities.invokeLater(new NoPathMessageTask(this));
            this.pendingTarget = null;
        } else {
            Iterator iterator = paths.iterator();

            while (iterator.hasNext()) {
                PathStep pathStep = (PathStep) iterator.next();
                // Highlighting recolours both new and already drawn edges red, so the whole path
                // stands out.
                this.addReferenceWithHighlight(pathStep, pathStep.getHeapObject(), true);
            }

            this.updateLayout();
            SwingUtilities.invokeLater(new ShowPendingPathTask(this));
        }

    }
}

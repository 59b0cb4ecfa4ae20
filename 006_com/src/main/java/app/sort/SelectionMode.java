/*
 * Handles mouse selection of rows and edges inside the mode's node. selectAt hit-tests a point and
 * records a hit row, else a hit edge. selectByEvent uses that result to select the row, the edge,
 * or the node itself, then calls reset. Rows and edges are wrapped in SelectionItem adapters so
 * applySelection treats both alike, and flag writes go through the two flag hooks. In multiple
 * mode it listens once per graph and clears a node's inner selection when that inactive node
 * becomes selected.
 */
package app.sort;

import app.layout3.DiagramNode;
import app.layout3.EdgeRouter;
import app.layout3.Graph;
import app.layout3.Hit;
import app.layout3.Mouse2DEvent;
import app.layout3.SelectionEvent;
import app.layout3.SelectionListener;
import app.linked.Node3;

import java.util.Iterator;
import java.util.WeakHashMap;

public class SelectionMode extends ViewMode implements SelectionListener {

    public static final byte MODE_SINGLE = 1;
    public static final byte MODE_MULTIPLE = 2;

    /**
     * Result of the last selectAt; at most one of these is set.
     */
    private RowItem selectedNode;
    private EdgeItem selectedEdge;
    private byte mode;
    private boolean clearOnEmpty;
    private boolean keepSelection;
    private boolean includeLabels;
    /**
     * Graphs this mode already listens to; weak keys let discarded graphs be collected, and the
     * values are unused.
     */
    private final WeakHashMap registeredViews = new WeakHashMap();

    public SelectionMode() {
        mode = MODE_SINGLE;
        clearOnEmpty = true;
        includeLabels = true;
    }

    /**
     * Clears the last result, then returns true for a hit row, a hit edge, or a qualifying click
     * on empty space of the mode's node. Points on other nodes give false.
     */
    public boolean selectAt(double x, double y) {
        selectedNode = null;
        selectedEdge = null;
        if (view != null) {
            Hit hit = new Hit(view, x, y, true);
            Node3 n = findHitNode(hit);
            if (n != null) {
                Graph g = view.getGraph();
                // Only the node this mode is bound to counts.
                if (g != null && realizerOf(g, n) == node) {
                    RowItem row = node.getGroup().rowAt(x, y);
                    if (row != null && isNodeHit(row, x, y)) {
                        selectedNode = row;
                        return true;
                    }
                    EdgeItem e = node.getGroup().edgeAt(x, y);
                    if (e != null && isEdgeHit(e, x, y)) {
                        selectedEdge = e;
                        return true;
                    }
                    // Empty space: with nothing selected inside, true only if the node is
                    // inactive; otherwise clearOnEmpty decides.
                    if (row == null && e == null) {
                        if (isRootEmpty()) {
                            return !node.isActive();
                        }
                        return isClearOnEmpty();
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when neither rows nor edges of the node's group are selected.
     */
    private boolean isRootEmpty() {
        return node.getGroup().getSelectedEdgeItems().isEmpty()
            && node.getGroup().getSelectedRowItems().isEmpty();
    }

    protected boolean isEdgeHit(EdgeItem edge, double x, double y) {
        return hitsEdge(edge, x, y, isIncludeLabels());
    }

    protected boolean isNodeHit(RowItem node, double x, double y) {
        return hitsRow(node, x, y, isIncludeLabels());
    }

    /**
     * Tests a fixed modifier bit; overriding changes which input toggles the selection instead of
     * replacing it.
     */
    protected boolean isToggleModifier(Mouse2DEvent e) {
        return (e.getModifiers() & 0x40) != 0;
    }

    /**
     * In multiple mode, clears the inner row and edge selection of an inactive NodeItem that just
     * became selected.
     */
    public void onSelectionEvent(SelectionEvent e) {
        Object element = e.getSubject();
        if (e.isSelected() && isMultiMode()) {
            DiagramNode n = realizerOf(e.getSourceGraph(), (Node3)element);
            if (n instanceof NodeItem && !n.isActive()) {
                selectGroupItems((NodeItem)n);
            }
        }
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Accepts only the two mode constants; any other value throws and leaves the mode unchanged.
     */
    public void setMode(byte newMode) {
        switch (newMode) {
            case MODE_SINGLE:
            case MODE_MULTIPLE:
                mode = newMode;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isClearOnEmpty() {
        return clearOnEmpty;
    }

    public void setClearOnEmpty(boolean clearOnEmpty) {
        this.clearOnEmpty = clearOnEmpty;
    }

    public boolean isKeepSelection() {
        return keepSelection;
    }

    public void setKeepSelection(boolean keepSelection) {
        this.keepSelection = keepSelection;
    }

    public boolean isIncludeLabels() {
        return includeLabels;
    }

    public void setIncludeLabels(boolean includeLabels) {
        this.includeLabels = includeLabels;
    }

    /**
     * Deselects the group's selected edges, then its rows, through the flag hooks.
     */
    private void selectGroupItems(NodeItem item) {
        Iterator iter = item.getGroup().getSelectedEdgeItems().iterator();
        while (iter.hasNext()) {
            setEdgeSelectedFlag((EdgeItem)iter.next(), false);
        }
        iter = item.getGroup().getSelectedRowItems().iterator();
        while (iter.hasNext()) {
            setNodeSelectedFlag((RowItem)iter.next(), false);
        }
    }

    public boolean isSelectEvent(Mouse2DEvent e) {
        return isSelectEventAt(e);
    }

    private boolean isSelectEventAt(Mouse2DEvent e) {
        return isValidEvent(e)
            && selectAt(e.getX(), e.getY());
    }

    /**
     * Recomputes the hit instead of reusing an earlier isSelectEvent result; reset runs on every
     * path.
     */
    public void selectByEvent(Mouse2DEvent e) {
        if (isSelectEventAt(e)) {
            Graph g = view.getGraph();
            if (node != null) {
                if (isMultiMode() && !registeredViews.containsKey(g)) {
                    g.addSelectionListener(this);
                    registeredViews.put(g, null);
                }
                if (selectedNode != null) {
                    setNodeSelected(g, selectedNode, isToggleModifier(e));
                } else if (selectedEdge != null) {
                    setEdgeSelected(g, selectedEdge, isToggleModifier(e));
                } else {
                    applyGroupSelection(g, node.getGroup(), isToggleModifier(e));
                }
            }
            // Labels are refreshed whenever the event selected something, even when node is null.
            g.updateLabels();
        }
        reset();
    }

    protected void setEdgeSelected(Graph g, EdgeItem edge, boolean add) {
        SelectionItem si = new EdgeSelectionItem(this, edge);
        applySelection(g, si, add);
    }

    protected void setNodeSelected(Graph g, RowItem node, boolean add) {
        SelectionItem si = new NodeSelectionItem(this, node);
        applySelection(g, si, add);
    }

    /**
     * A toggle flips the item only if keepSelection is on or the other kind has nothing selected;
     * with an edge selected and keepSelection off, toggling a row does nothing. Otherwise the
     * inner and graph selections are cleared and the item is selected. In multiple mode an
     * inactive owner node is then selected too.
     */
    private void applySelection(Graph g, SelectionItem item, boolean add) {
        NodeItem n = item.getOwnerNode();
        if (add) {
            if (isKeepSelection() || item.hasNoSubItems()) {
                item.setSelected(!item.isSelected());
            }
        } else {
            selectGroupItems(n);
            g.deselectAll();
            item.setSelected(true);
        }
        if (isMultiMode() && !n.isActive()) {
            applyNodeSelection(n, true);
        }
    }

    private boolean isMultiMode() {
        return MODE_MULTIPLE == getMode();
    }

    /**
     * For a click on empty space with nothing selected inside, a toggle selects the node only if
     * isViewLocked holds, while a plain click clears the graph selection and selects the node. If
     * something is selected inside and clearOnEmpty is set, that inner selection is cleared.
     */
    protected void applyGroupSelection(Graph g, GroupItem g1,
        boolean add) {
        if (isRootEmpty()) {
            if (add) {
                if (isViewLocked(g)) {
                    applyNodeSelection(g1.getNodeItem(), true);
                }
            } else {
                g.deselectAll();
                applyNodeSelection(g1.getNodeItem(), true);
            }
        } else if (isClearOnEmpty()) {
            selectGroupItems(g1.getNodeItem());
        }
    }

    /**
     * True when the graph allows deletion or already has selected nodes or edges.
     */
    private boolean isViewLocked(Graph g) {
        return (g.canDelete()
            || (g.getSelectedNodes().isNotEmpty()
            || g.getSelectedEdges().isNotEmpty()));
    }

    /**
     * Selecting activates the node when it has no drawing, otherwise selects the drawing through
     * the edge router in the drawing's owning graph; deselecting deactivates it.
     */
    protected void applyNodeSelection(NodeItem group, boolean selected) {
        if (selected) {
            Node3 drawing = group.getDrawing();
            if (drawing == null) {
                group.setActive(true);
            } else {
                Graph g = (Graph)drawing.getOwner();
                EdgeRouter.select(g, drawing);
            }
        } else {
            group.setActive(false);
        }
    }

    /**
     * Hook for every edge flag change made by this mode and its selection items.
     */
    protected void setEdgeSelectedFlag(EdgeItem edge, boolean selected) {
        edge.setSelected(selected);
    }

    protected void setNodeSelectedFlag(RowItem node, boolean selected) {
        node.setSelected(selected);
    }

}

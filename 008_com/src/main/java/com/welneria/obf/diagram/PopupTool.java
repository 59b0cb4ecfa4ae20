/*
 * Shows a context menu on a right-button or popup-trigger press. openPopup looks up what lies
 * under the point, classifyHit ranks the hit, buildMenu asks the matching menuFor method for a
 * menu, applyHitAction may select the hit item, and showMenu displays the menu. After the menu
 * hides, a task queued with invokeLater calls cancel, but only if no newer task has replaced it
 * and the button is up; otherwise mouseReleased calls cancel. pendingPopupTask and mouseDown carry
 * this state between the steps.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.model.Edge;
import com.welneria.obf.graph.model.EdgeCursor;
import com.welneria.obf.graph.model.Node2;
import com.welneria.obf.graph.model.NodeCursor;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class PopupTool extends MouseInputMode {

    /**
     * The cancel task queued when a menu hides; it is cleared when a menu becomes visible and when
     * the task runs.
     */
    private Runnable pendingPopupTask;

    public static final int HIT_NODE = 0;
    public static final int HIT_VERTEX = 1;
    public static final int HIT_EDGE = 2;
    public static final int HIT_HANDLE = 3;
    public static final int HIT_LABEL = 4;
    public static final int HIT_INTERIOR = 5;
    public static final int HIT_NONE = 6;
    public static final int HIT_EMPTY = 7;
    public static final int HIT_CONNECTOR = 8;

    private boolean popupEnabled = true;
    /**
     * True between press and release; the queued cancel task does nothing while it is set.
     */
    private boolean mouseDown;

    public PopupTool() {
    }

    public PopupTool(EditorContext2 view) {
        super(view);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        mouseDown = true;
        // Either check opens the menu; the event is kept in pressEvent, and its position is
        // converted to view coordinates first.
        if (event.isPopupTrigger() || SwingUtilities.isRightMouseButton(event)) {
            pressEvent = event;
            openPopup(toViewX(event.getX()), toViewY(event.getY()));
        }
    }

    public void cancel() {
        super.cancel();
    }

    /**
     * A cancel task that was skipped because the button was still down is carried out here.
     */
    public void mouseReleased(MouseEvent event) {
        mouseDown = false;
        if (pendingPopupTask != null) {
            cancel();
        }
    }

    /**
     * Checks run in a fixed priority, node first and selection state last, and the first match
     * wins; the numbering of the HIT_ constants does not follow this order. isOverSelection and
     * isOverEmptyCanvas are the two outcomes of hasSelection, so HIT_INTERIOR results when
     * something can be removed and HIT_NONE otherwise.
     */
    protected int classifyHit(HitInfo hitInfo, double viewX, double viewY) {
        if (isOverNode(hitInfo, viewX, viewY)) {
            return HIT_NODE;
        }
        if (isOverVertex(hitInfo, viewX, viewY)) {
            return HIT_VERTEX;
        }
        if (isOverEdge(hitInfo, viewX, viewY)) {
            return HIT_EDGE;
        }
        if (isOverEdgeHandle(hitInfo, viewX, viewY)) {
            return HIT_HANDLE;
        }
        if (isOverConnector(hitInfo, viewX, viewY)) {
            return HIT_CONNECTOR;
        }
        if (isOverLabel(hitInfo, viewX, viewY)) {
            return HIT_LABEL;
        }
        if (isOverSelection(hitInfo, viewX, viewY)) {
            return HIT_INTERIOR;
        }
        if (isOverEmptyCanvas(hitInfo, viewX, viewY)) {
            return HIT_NONE;
        }
        return HIT_EMPTY;
    }

    /**
     * Apart from HIT_NONE, the current selection is cleared first, so after a right click only the
     * hit item is selected; HIT_INTERIOR just clears it. Unknown classifications change nothing.
     */
    protected void applyHitAction(HitInfo hitInfo, double viewX, double viewY, int classification) {
        GraphView view = getViewModel();
        switch (classification) {
        case HIT_NODE:
            clearSelection(view);
            selectNode(view, hitInfo.getNode(), true);
            return;
        case HIT_VERTEX:
            clearSelection(view);
            selectVertex(view, hitInfo.getVertex(), true);
            return;
        case HIT_EDGE:
            clearSelection(view);
            selectItem(view, hitInfo.getEdgeLabel(), true);
            return;
        case HIT_HANDLE:
            clearSelection(view);
            selectHandle(view, hitInfo.getHandle(), true);
            return;
        case HIT_LABEL:
            clearSelection(view);
            selectItem(view, hitInfo.getLabel(), true);
            return;
        case HIT_INTERIOR:
            clearSelection(view);
            return;
        case HIT_NONE:
            return;
        case HIT_CONNECTOR:
            clearSelection(view);
            markConnector(view, hitInfo.getConnector(), true);
            return;
        default:
            return;
        }
    }

    /**
     * The view counts as having a selection when canRemove reports true.
     */
    protected boolean hasSelection(GraphView view) {
        return view.canRemove();
    }

    protected void clearSelection(GraphView view) {
        view.unselectAll();
    }

    protected void markConnector(GraphView view, NodePort connector, boolean selected) {
        connector.setSelected(selected);
    }

    protected void selectNode(GraphView view, Node2 node, boolean selected) {
        view.setNodeSelected(node, selected);
    }

    protected void selectVertex(GraphView view, Bend vertex, boolean selected) {
        vertex.setSelected(selected);
    }

    protected void selectItem(GraphView view, TextComponent edge, boolean selected) {
        view.setLabelSelected(edge, selected);
    }

    protected void selectHandle(GraphView view, Edge edge, boolean selected) {
        view.setEdgeSelected(edge, selected);
    }

    /**
     * The listener is attached to the menu before it is shown and removes itself when the menu
     * hides, so each menu queues at most one cancel task.
     */
    protected void openPopup(double viewX, double viewY) {
        GraphView view = getViewModel();
        PopupMenuListener listener = new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent event) {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                pendingPopupTask = null;
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                ((JPopupMenu) event.getSource()).removePopupMenuListener(this);
                pendingPopupTask = new Runnable() {
                    public void run() {
                        // The identity check drops a task that a later menu has superseded, and
                        // the mouseDown check leaves the cancel to mouseReleased.
                        if (pendingPopupTask == this && !mouseDown) {
                            pendingPopupTask = null;
                            cancel();
                        }
                    }
                };
                // invokeLater places the task behind events already queued, so those are handled
                // before the tool cancels.
                SwingUtilities.invokeLater(pendingPopupTask);
            }
        };
        HitInfo hitInfo = findCell(viewX, viewY);
        int classification = classifyHit(hitInfo, viewX, viewY);
        JPopupMenu menu = buildMenu(hitInfo, viewX, viewY, classification);
        // A null or empty menu ends the interaction without showing anything. Each default menuFor
        // method returns an empty menu, so a subclass must add items for a menu to appear.
        if (menu == null || menu.getComponentCount() == 0) {
            cancel();
            if (!NodeRealizer.debug) return;
        }
        menu.addPopupMenuListener(listener);
        // popupEnabled only decides whether the click changes the selection; the menu is shown
        // either way.
        if (popupEnabled) applyHitAction(hitInfo, viewX, viewY, classification);
        view.updateInteractions();
        showMenu(menu, viewX, viewY);
    }

    /**
     * HIT_EMPTY and any unknown value map to null, which openPopup treats as no menu.
     */
    protected JPopupMenu buildMenu(HitInfo hitInfo, double viewX, double viewY, int classification) {
        switch (classification) {
        case HIT_NODE:
            return menuForNode(hitInfo.getNode());
        case HIT_VERTEX:
            return menuForVertex(hitInfo.getVertex());
        case HIT_EDGE:
            return menuForEdge(hitInfo.getEdgeLabel());
        case HIT_HANDLE:
            return menuForHandle(hitInfo.getHandle());
        case HIT_LABEL:
            return menuForLabel(hitInfo.getLabel());
        case HIT_INTERIOR:
            return menuForBackground(viewX, viewY);
        case HIT_NONE:
            return menuForCanvas(viewX, viewY);
        case HIT_CONNECTOR:
            return menuForConnector(hitInfo.getConnector());
        default:
            return null;
        }
    }

    /**
     * Hands the menu and the view coordinates to the active view's popupAt.
     */
    protected void showMenu(JPopupMenu menu, double viewX, double viewY) {
        activeView.popupAt(menu, viewX, viewY);
    }

    public JPopupMenu menuForNode(Node2 node) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForVertex(Bend vertex) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForEdge(EdgeLabel edge) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForHandle(Edge edge) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForConnector(NodePort edge) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForLabel(Label label) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForCanvas(double viewX, double viewY) {
        return new JPopupMenu();
    }

    public JPopupMenu menuForBackground(double viewX, double viewY) {
        return new JPopupMenu();
    }

    public void setPopupEnabled(boolean enabled) {
        popupEnabled = enabled;
    }

    public boolean isPopupEnabled() {
        return popupEnabled;
    }

    /**
     * With actions enabled, a node counts as hit while at most one node is selected; with actions
     * disabled, only while none is. If this fails, classification moves on to the later checks.
     */
    private boolean isOverNode(HitInfo hitInfo, double viewX, double viewY) {
        NodeCursor selectedNodes = getViewModel().getSelectedNodes();
        Node2 node = hitInfo.getNode();
        if (this.isActionsEnabled()) return node != null && selectedNodes.size() <= 1;
        return node != null && selectedNodes.size() == 0;
    }

    /**
     * A handle counts only while at most one edge is selected.
     */
    private boolean isOverEdgeHandle(HitInfo hitInfo, double viewX, double viewY) {
        EdgeCursor selectedEdges = getViewModel().getSelectedEdges();
        return hitInfo.getHandle() != null && selectedEdges.size() <= 1;
    }

    private boolean isOverVertex(HitInfo hitInfo, double viewX, double viewY) {
        return hitInfo.getVertex() != null;
    }

    private boolean isOverConnector(HitInfo hitInfo, double viewX, double viewY) {
        return hitInfo.getConnector() != null;
    }

    private boolean isOverLabel(HitInfo hitInfo, double viewX, double viewY) {
        return hitInfo.getLabel() != null;
    }

    private boolean isOverEdge(HitInfo hitInfo, double viewX, double viewY) {
        return hitInfo.getEdgeLabel() != null;
    }

    private boolean isOverSelection(HitInfo hitInfo, double viewX, double viewY) {
        return hasSelection(getViewModel());
    }

    private boolean isOverEmptyCanvas(HitInfo hitInfo, double viewX, double viewY) {
        return !hasSelection(getViewModel());
    }

    /**
     * Only affects the node rule in isOverNode.
     */
    private boolean actionsEnabled = true;
    public void setActionsEnabled(boolean enabled) {
        actionsEnabled = enabled;
    }
    public boolean isActionsEnabled() {
        return actionsEnabled;
    }
}

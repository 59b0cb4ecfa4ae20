/*
 * Interaction tool that edits a node by laying a Swing editor component over it on the canvas. The
 * data provider maps each node to its ComponentEditor; startEditing or a double click calls
 * beginEditing, which installs the component, a floating mouse handler, an overlay painter and a
 * focus watcher. A non-null editor field marks an edit in progress. The editor reports the end of
 * an edit through EditorStopListener: onEditingStopped writes the value back through the renderer,
 * and both it and onEditingCanceled uninstall everything and clear editor. A mouse press off the
 * edited node, or focus moving to the view's root window, commits the edit and cancels it if the
 * commit is refused.
 */
package com.welneria.obf.diagram;

import java.applet.Applet;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import com.welneria.obf.diagram.base.CellRenderer;
import com.welneria.obf.diagram.base.DataProvider;
import com.welneria.obf.diagram.base.Node2;
import com.welneria.obf.diagram.data.DataFactory;

public class GraphCellEditor extends InteractionTool {

    /**
     * Source of the editor for each node; may be null, in which case no node can be edited.
     */
    private final DataProvider dataProvider;
    private final CellRenderer renderer;
    /**
     * Non-null exactly while an edit is in progress; isEditing2 tests only this field.
     */
    private ComponentEditor editor;
    /**
     * Realizer of the node being edited; it stays set after an edit ends, so getEditingCell may
     * still return that node.
     */
    private NodeRealizer realizer;
    private JComponent editorComponent;
    private final CellEditorListener stopListener = new EditorStopListener();
    private FloatingMouseHandler floatingHandler;
    private OverlayPainter overlay;
    /**
     * Registered with the focus manager on install and removed on uninstall; the null check keeps
     * it from being added twice.
     */
    private PropertyChangeListener focusListener;

    public GraphCellEditor(ComponentEditor editor, CellRenderer renderer) {
        this(DataFactory.createProvider(editor), renderer);
    }

    public GraphCellEditor(DataProvider dataProvider, CellRenderer renderer) {
        this.dataProvider = dataProvider;
        this.renderer = renderer;
    }

    public boolean startEditing(Node2 cell, EventObject triggeringEvent) {
        // An edit already in progress must accept stopping first; if it refuses, the new edit is
        // not started.
        if (!canEdit(cell) || (isEditing2() && !stopEditing2())) {
            return false;
        }

        NodeRealizer realizer = getViewModel().getRealizer(cell);
        ComponentEditor editor = getEditorFor(cell);

        // With a null triggering event the editor's isCellEditable check is skipped, so
        // programmatic starts always proceed when an editor exists.
        if (editor == null || (triggeringEvent != null && !editor.isCellEditable(triggeringEvent))) {
            return false;
        }

        beginEditing(realizer, editor);

        // The click that started the edit is replayed to the new floating handler so the installed
        // component receives it as well.
        if (triggeringEvent instanceof MouseEvent && ((MouseEvent) triggeringEvent).getID() == MouseEvent.MOUSE_CLICKED) {
            if(this.floatingHandler != null && isEditing2()) {
                this.floatingHandler.mouseClicked((MouseEvent) triggeringEvent);
            }
        }

        return true;
    }

    public boolean canEdit(Node2 node) {
        return getEditorFor(node) != null;
    }

    /**
     * Called for every mouse event kind. While nothing is edited, only a double click that hits a
     * node starts an edit; otherwise focus is checked and a press off the edited node ends the
     * edit.
     */
    private void handleMouseRelease(MouseEvent evt) {
        if(!isEditing2()) {
            if(!isDoubleClick(evt)) {
                return;
            }
            HitInfo hitInfo = getCellAt(evt);
            if(hitInfo.getNode() == null) {
                return;
            }
            startEditing(hitInfo.getNode(), evt);
            if (!NodeRealizer.ACTIVE) return;
        }
        // Ends the edit if keyboard focus has already moved to the view's root window outside the
        // canvas.
        ensureFocusInside(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());

        if(isEditing2() && evt.getID() == MouseEvent.MOUSE_PRESSED) {
            HitInfo hitInfo = getCellAt(evt);
            Node2 hitNode = hitInfo.getNode();
            // Editing the same node again leaves the edit open; a press on another node or on
            // empty space commits, and cancels if the commit is refused.
            if(hitNode == null || hitNode != this.realizer.getNode()) {
                if(!stopEditing2()) {
                    cancelEditing();
                }
            }
        }
    }

    /**
     * The value is read for the node of the realizer field, not the argument, so beginEditing must
     * assign realizer before calling this.
     */
    public Object getCellValue(Node2 cell) {
        return renderer.getValue(realizer.getNode());
    }

    public void setCellValue(Node2 cell, Object value) {
        renderer.setValue(cell, value);
    }

    protected boolean isDoubleClick(MouseEvent e) {
        return e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2;
    }

    /**
     * Returns null when there is no provider or the provided object is not a ComponentEditor;
     * canEdit depends on this.
     */
    public ComponentEditor getEditorFor(Node2 cell) {
        Object editor = dataProvider != null ? dataProvider.get(cell) : null;
        return editor instanceof ComponentEditor ? (ComponentEditor) editor : null;
    }

    public boolean isEditing2() {
        return editor != null;
    }

    public void beginEditing(NodeRealizer realizer, ComponentEditor editor) {
        // If the current edit refuses to stop it is cancelled, which clears editor only if the
        // editor notifies stopListener.
        if (isEditing2() && !stopEditing2()) {
            cancelEditing();
        }

        // Installation happens only when no edit remains, so a previous edit that did not end
        // leaves it in place and this call does nothing.
        if(!isEditing2()) {
            this.editor = editor;
            this.realizer = realizer;
            editor.addCellEditorListener(stopListener);
            // The initial value and editability come from the realizer, using activeView from the
            // tool.
            JComponent editorComponent = editor.createEditorComponent(activeView, realizer, getCellValue(realizer.getNode()), realizer.isEditable());
            installEditor(editorComponent, realizer);
        }
    }

    public ComponentEditor getCellEditor() {
        return editor;
    }

    public Node2 getEditingCell() {
        return realizer != null ? realizer.getNode() : null;
    }

    public void cancelEditing() {
        if (editor != null) editor.cancelCellEditing();
    }

    /**
     * Returns true when nothing is being edited, so callers may treat no edit as a successful
     * stop.
     */
    public boolean stopEditing2() {
        return editor != null ? editor.stopCellEditing() : true;
    }

    protected void onEditingCanceled() {
        // The null check makes a repeated cancel notification harmless.
        if(editor != null) {
            editor.removeCellEditorListener(stopListener);
            uninstallEditor();
            editor = null;
            cancel();
        }
    }

    protected void onEditingStopped() {
        if(editor != null) {
            // The value is written back before the editor is uninstalled and cleared, while
            // realizer still names the edited node.
            setCellValue(realizer.getNode(), editor.getCellEditorValue());
            editor.removeCellEditorListener(stopListener);
            uninstallEditor();
            editor = null;
            cancel();
        }
    }

    public void mouseMoved(MouseEvent e) {
        if(floatingHandler != null) {
            floatingHandler.mouseMoved(e);
        }
    }

    /**
     * Acts only on presses; releases, drags and clicks pass through unchanged.
     */
    private void stopEditingOnRelease(MouseEvent e) {
        if(e.getID() == MouseEvent.MOUSE_PRESSED) {
            HitInfo hitInfo = getCellAt(e);
            Node2 hitNode = hitInfo.getNode();
            if(hitNode == null || hitNode != this.realizer.getNode()) {
                if(!stopEditing2()) {
                    cancelEditing();
                }
            }
        }
    }

    /**
     * While an editor is installed, the event goes to the floating handler first and only a press
     * can end the edit; with no handler it falls back to handleMouseRelease, which may start an
     * edit.
     */
    public void mouseReleased(MouseEvent e) {
        if(floatingHandler != null) {
            floatingHandler.mouseReleased(e);
            stopEditingOnRelease(e);
            if (!NodeRealizer.ACTIVE) return;
        }
        handleMouseRelease(e);
    }

    public void mouseDragged(MouseEvent e) {
        if(floatingHandler != null) {
            floatingHandler.mouseDragged(e);
            stopEditingOnRelease(e);
            if (!NodeRealizer.ACTIVE) return;
        }
        handleMouseRelease(e);
    }

    public void mousePressed(MouseEvent e) {
        if(floatingHandler != null) {
            floatingHandler.mousePressed(e);
            stopEditingOnRelease(e);
            if (!NodeRealizer.ACTIVE) return;
        }
        handleMouseRelease(e);
    }

    public void mouseClicked(MouseEvent e) {
        if(floatingHandler != null) {
            floatingHandler.mouseClicked(e);
            stopEditingOnRelease(e);
            if (!NodeRealizer.ACTIVE) return;
        }
        handleMouseRelease(e);
    }

    /**
     * Adds the component to the canvas, routes mouse events through a new floating handler, and
     * paints an overlay, all placed with a translation to the realizer's x and y.
     */
    protected void installEditor(JComponent editorComponent, NodeRealizer realizer) {
        if(editorComponent.getNextFocusableComponent() == null) {
            // Without a next focusable component, focus would leave the editor; the canvas is used
            // so tabbing out stays in the view.
            editorComponent.setNextFocusableComponent(activeView.getCanvasComponentJ());
        }

        activeView.getCanvasComponent().add(this.editorComponent = editorComponent);
        FloatingMouseHandler floatingHandler = new FloatingMouseHandler();
        forwardTo(floatingHandler, null, null, null);
        this.floatingHandler = floatingHandler;

        AffineTransform atVorher = AffineTransform.getTranslateInstance(realizer.getX(), realizer.getY());
        
        floatingHandler.addFloatingComponent(editorComponent, atVorher);
        this.overlay = new OverlayPainter(activeView, editorComponent, atVorher);
        activeView.addSelection(overlay);
        // Bounds start at 0,0 because the translation above does the placing; width and height are
        // cut to ints from the realizer's size.
        editorComponent.setBounds(0, 0, (int) realizer.getWidth(), (int) realizer.getHeight());
        editorComponent.validate();
        editorComponent.requestFocusInWindow();
        editorComponent.repaint();

        if (this.focusListener == null) {
            KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            fm.addPropertyChangeListener("permanentFocusOwner", this.focusListener = new FocusWatcher(fm));
        }
    }

    /**
     * Each step undoes one step of installEditor; the component checks are skipped when nothing
     * was installed.
     */
    protected void uninstallEditor() {
        if (this.focusListener != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this.focusListener);
            this.focusListener = null;
        }
        if(editorComponent != null) {
            floatingHandler.dispose();
            activeView.getCanvasComponent().remove(editorComponent);
            activeView.removeNode(overlay);
            activeView.getCanvasComponentJ().repaint();
            floatingHandler = null;
        }
        editorComponent = null;
    }

    /**
     * Walks up the parent chain of the focus owner. Focus inside the canvas, or a null owner,
     * keeps the edit; reaching a top-level window or a parentless applet ends the search there.
     */
    private void ensureFocusInside(Component focusOwner) {
        if (!isEditing2()) return;
        for (Component c = focusOwner; c != null; c = c.getParent()) {
            if (c == activeView.getCanvasComponent()) return;
            if (c instanceof Window || c instanceof Applet && c.getParent() == null) {
                // Only the view's own root window ends the edit, committing or cancelling it;
                // focus in any other window leaves it open.
                if (c == SwingUtilities.getRoot(activeView)) {
                    if(!stopEditing2()) {
                        cancelEditing();
                    }
                    else {
                        return;
                    }
                }
                return;
            }
            if (NodeRealizer.ACTIVE) break;
        }
    }

    /**
     * Re-checks focus each time the permanent focus owner changes.
     */
    class FocusWatcher implements PropertyChangeListener {

        private final KeyboardFocusManager manager;

        public FocusWatcher(KeyboardFocusManager kfm) {
            manager = kfm;
        }

        public void propertyChange(PropertyChangeEvent pce) {
            ensureFocusInside(manager.getPermanentFocusOwner());
        }
    }

    /**
     * Forwards the editor's stop and cancel notifications to the tool's handlers.
     */
    final class EditorStopListener implements CellEditorListener {
        public void editingStopped(ChangeEvent e) {
            onEditingStopped();
        }

        public void editingCanceled(ChangeEvent e) {
            onEditingCanceled();
        }
    }
}

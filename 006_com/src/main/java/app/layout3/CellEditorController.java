/*
 * Runs an in-place Swing editor over one diagram node at a time. A node's editor is found through
 * the DataProvider, either by calling startEditing or by double-clicking a node. beginEdit then
 * hangs EditorStopListener on that editor, and installEditor puts its component on the canvas
 * overlay panel, with a MouseForwarder and an EditorOverlay both offset to the node's top-left
 * corner. The editor's stop and cancel notifications come back through EditorStopListener to
 * commitEdit or cancelEdit, which tear everything down and clear cellEditor. A press outside the
 * edited node, or a focus move elsewhere in the canvas window, tries stopEditing and falls back to
 * cancelEditing.
 */
package app.layout3;

import app.linked.DataProvider;
import app.linked.Node3;
import app.linked.NodeVisitor;
import graph.transform.ArrayUtil;
import java.applet.Applet;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;

public class CellEditorController extends AbstractTool2 {

  /**
   * Asked for a node's editor on each lookup; when it is null, findEditor returns null for every
   * node.
   */
  private final DataProvider editorProvider;
  private final NodeVisitor valueAccessor;
  /**
   * Non-null exactly while an edit is open, because isEditing tests only this field.
   */
  private CellEditor cellEditor;
  private DiagramNode editedRealizer;

  private JComponent editorComponent;
  /**
   * One shared instance, so commitEdit and cancelEdit remove the same listener object that
   * beginEdit added.
   */
  private final CellEditorListener editorListener = new EditorStopListener(this);

  /**
   * Set by installEditor and cleared by uninstallEditor; the mouse handlers use its presence to
   * decide whether an editor is showing.
   */
  private MouseForwarder mouseForwarder;
  private EditorOverlay editorOverlay;
  private PropertyChangeListener focusListener;

  
  /**
   * Wraps the single editor with ArrayUtil.toDataProvider and hands it to the main constructor.
   */
  public CellEditorController(CellEditor editor, NodeVisitor valueAccess) {
    this(ArrayUtil.toDataProvider(editor), valueAccess);
  }


  public CellEditorController(DataProvider editorProvider, NodeVisitor valueAccessor) {
    this.editorProvider = editorProvider;
    this.valueAccessor = valueAccessor;
  }
  

  /**
   * Returns false when the node has no editor, when an open edit refuses to stop, or when a
   * non-null event fails isCellEditable; a null event skips that check.
   */
  public boolean startEditing(Node3 node, EventObject event) {
    // The && binds first, so this reads as no editor, or editing and the stop is refused.
    if (!hasEditor(node) || isEditing() && !stopEditing()) {
      return false;
    }
    
    DiagramNode nodeRealizer = getGraph().getNodeRealizer(node);
    CellEditor editor = findEditor(node);
    if (editor == null || event != null && !editor.isCellEditable(event)) {
      return false;
    }

    beginEdit(nodeRealizer, editor);
    // The click that began the edit is passed on to the editor component as well, so it also acts
    // on the editor.
    if (event instanceof MouseEvent  && ((MouseEvent) event).getID() == MouseEvent.MOUSE_CLICKED && mouseForwarder != null && isEditing()) {
      mouseForwarder.mouseClicked((MouseEvent) event);
    }
    
    return true;
  }
  
  
  public boolean hasEditor(Node3 node) {
    return findEditor(node) != null;
  }


  /**
   * While idle, only a double click on a node leads anywhere, and it starts an edit. While
   * editing, the focus check runs and then a press on anything other than the edited node ends the
   * edit.
   */
  private void routeMouseEvent(MouseEvent event) {
    if (!isEditing()) {
      if (isDoubleClick(event)) {
        HitTestResult hit = hitTest(event);

        if (hit.getNode() != null) {
          startEditing(hit.getNode(), event);
          if (!DiagramNode.debugFlag) {
            return;
          }
        }
        else {
          return;
        }
      }
      else {
        return;
      }
    }

    cancelIfFocusLeaves(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());

    if (isEditing()) {
      if (event.getID() == MouseEvent.MOUSE_PRESSED) {
        HitTestResult hit = hitTest(event);
        Node3 node = hit.getNode();

        // A null node means the press hit empty canvas, which also ends the edit.
        if (node == null || node != editedRealizer.getDrawing()) {
          if (!stopEditing())
            cancelEditing();
        }
      }
    }
  }


  /**
   * Reads the edited node, not the argument, so beginEdit must set editedRealizer before it calls
   * this.
   */
  public Object getEditorValue(Node3 node) {
    return valueAccessor.getValue(editedRealizer.getDrawing());
  }


  public void setEditorValue(Node3 node, Object value) {
    valueAccessor.setValue(node, value);
  }


  protected boolean isDoubleClick(MouseEvent event) {
    return event.getID() == MouseEvent.MOUSE_CLICKED && event.getClickCount() == 2;
  }
  
  
  public CellEditor findEditor(Node3 node) {    
    // Returns null when there is no provider or the provided object is not a CellEditor.
    Object editor = editorProvider != null ? editorProvider.getEditor(node) : null;
    return editor instanceof CellEditor ? (CellEditor) editor : null;
  }


  public boolean isEditing() {
    return cellEditor != null;
  }


  public void beginEdit(DiagramNode nodeRealizer, CellEditor editor) {
    // An open edit is stopped, or else cancelled. The new edit starts only if that actually
    // cleared cellEditor through commitEdit or cancelEdit.
    if (isEditing() && !stopEditing()) {
      cancelEditing();
    }
    if (!isEditing()) {
      this.cellEditor = editor;
      // Must be set before getEditorValue runs on the next line.
      editedRealizer = nodeRealizer;
      editor.addCellEditorListener(editorListener);
      installEditor(editor.getEditorComponent(canvas, nodeRealizer, getEditorValue(nodeRealizer.getDrawing()), nodeRealizer.isSelected()), nodeRealizer);
    }
  }


  public CellEditor getCellEditor() {
    return cellEditor;
  }


  public Node3 getEditedNode() {
    return editedRealizer != null ? editedRealizer.getDrawing() : null;
  }


  public void cancelEditing() {
    if (cellEditor != null) {
      cellEditor.cancelCellEditing();
    }
  }


  public boolean stopEditing() {
    if (cellEditor != null) {
      return cellEditor.stopCellEditing();
    }
    // With nothing being edited, stopping counts as a success.
    return true;
  }


  /**
   * Reached through EditorStopListener on cancellation; it tears down like commitEdit but never
   * writes the value back.
   */
  protected void cancelEdit() {
    if (cellEditor != null) {
      cellEditor.removeCellEditorListener(editorListener);
      uninstallEditor();
      cellEditor = null;
      reset();
    }
  }


  protected void commitEdit() {
    if (cellEditor != null) {
      // Stores the editor's value on the edited node through the NodeVisitor before the editor is
      // detached.
      setEditorValue(editedRealizer.getDrawing(), cellEditor.getCellEditorValue());
      cellEditor.removeCellEditorListener(editorListener);
      uninstallEditor();
      cellEditor = null;
      reset();
    }
  }


  public void mouseMoved(MouseEvent event) {
    if (mouseForwarder != null) {
      mouseForwarder.mouseMoved(event);
    }
  }


  /**
   * Shared by the mouse handlers: a press that misses the edited node tries stopEditing and
   * cancels if the editor refuses.
   */
  private void checkPressOutside(MouseEvent event) {
    if (event.getID() == MouseEvent.MOUSE_PRESSED) {
      Node3 node = hitTest(event).getNode();

      if ((node == null || node != editedRealizer.getDrawing()) && !stopEditing()) {
        cancelEditing();
      }
    }
  }


  public void mouseReleased(MouseEvent event) {
    if (mouseForwarder != null) {
      // The editor component sees the event first, then the press-outside check runs.
      mouseForwarder.mouseReleased(event);
      checkPressOutside(event);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    routeMouseEvent(event);
  }


  public void mouseDragged(MouseEvent event) {
    if (mouseForwarder != null) {
      mouseForwarder.mouseDragged(event);
      checkPressOutside(event);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    routeMouseEvent(event);
  }


  public void mousePressed(MouseEvent event) {
    if (mouseForwarder != null) {
      mouseForwarder.mousePressed(event);
      checkPressOutside(event);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    routeMouseEvent(event);
  }


  public void mouseClicked(MouseEvent event) {
    if (mouseForwarder != null) {
      mouseForwarder.mouseClicked(event);
      checkPressOutside(event);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    routeMouseEvent(event);
  }


  protected void installEditor(JComponent component, DiagramNode nodeRealizer) {
    // Without a set successor, Tab leaves the editor for the canvas component.
    if (component.getNextFocusableComponent() == null) {
      component.setNextFocusableComponent(canvas.getComponent());
    }
    canvas.getOverlayPanel().add(component);
    editorComponent = component;
    MouseForwarder forwarder = new MouseForwarder();
    initChildMode(forwarder, null, null, null);
    mouseForwarder = forwarder;
    // The editor component sits at 0,0 and is sized to the node; this translation by the node's x
    // and y places its events and painting over the node.
    AffineTransform translateInstance = AffineTransform.getTranslateInstance(nodeRealizer.getX(), nodeRealizer.getY());
    forwarder.setTarget(component, translateInstance);
    editorOverlay = new EditorOverlay(canvas, component, translateInstance);
    canvas.addPainter(editorOverlay);
    component.setBounds(0, 0, (int) nodeRealizer.getWidth(), (int) nodeRealizer.getHeight());
    component.validate();
    component.requestFocusInWindow();
    component.repaint();
    // ends the edit when the permanent focus owner changes
    if (focusListener == null) {
      // A listener is registered only when none exists, so reinstalling never adds a second one.
      KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      focusListener = new FocusOwnerListener(this, manager);
      manager.addPropertyChangeListener("permanentFocusOwner", focusListener);
    }
  }


  protected void uninstallEditor() {
    if (focusListener != null) {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusListener);
      focusListener = null;
    }
    if (editorComponent != null) {
      // The forwarder is reset before it is dropped, so it holds no state from the finished edit.
      mouseForwarder.reset();
      canvas.getOverlayPanel().remove(editorComponent);
      canvas.removePainter(editorOverlay);
      canvas.getComponent().repaint();
      mouseForwarder = null;
    }
    editorComponent = null;
  }


  // Stops (or else cancels) the edit when focus moves to a component outside
  // the overlay panel but inside the canvas's own window.
  private void cancelIfFocusLeaves(Component component) {
    boolean debug = DiagramNode.debugFlag;
    if (!isEditing()) {
      return;
    }
    // A null focus owner skips the loop and leaves the edit open.
    Component current = component;
    while (current != null) {
      if (current == canvas.getOverlayPanel()) {
        return;
      }
      // A parentless Applet counts as top-level, like a Window. Focus in another top-level window
      // keeps the edit, while reaching the canvas's own root tries stopEditing and cancels on
      // refusal.
      if (current instanceof Window || current instanceof Applet && current.getParent() == null) {
        if (current != SwingUtilities.getRoot(canvas) || stopEditing()) {
          return;
        }
        cancelEditing();
        if (!debug) {
          return;
        }
      }
      current = current.getParent();
      if (debug) {
        break;
      }
    }
  }


  /**
   * Static entry point that lets FocusOwnerListener reach the private focus check.
   */
  static void handleFocusChange(CellEditorController controller, Component component) {
    controller.cancelIfFocusLeaves(component);
  }
}

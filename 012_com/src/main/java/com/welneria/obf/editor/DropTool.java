package com.welneria.obf.editor;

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

import com.welneria.obf.graph.model.Node;
import com.welneria.obf.graph.model.ValueMap;
import com.welneria.obf.graph.model.ValueSource;
import com.welneria.obf.graph.util.ValueSources;

public class DropTool extends Tool{

	public DropTool(NodeCellEditor editor, ValueMap accessor){
		this(ValueSources.adapt(editor), accessor);
	}

	public DropTool(ValueSource cageEditor, ValueMap accessor){
		cellModel = cageEditor;
		valueAccessor = accessor;
	}

	private final ValueMap valueAccessor;

	private final ValueSource cellModel;

	private ItemView editedElement;
	/**
	 * The editor which is installed on top of the <code>editedElement</code>.
	 * It is reset to <code>null</code> when <code>isEditing() == false</code>.
	 */
	private NodeCellEditor activeEditor;

	private JComponent editorComponent;
	private OverlayLayer overlayLayer;
	private MouseDelegate mouseDelegate;
	private PropertyChangeListener focusListener;

	public boolean startEditing(Node cell, EventObject eventObject){
		if(!canEdit(cell) || (isEditing() && !stopEditing()))
			return false;
		ItemView view = getGraph().getView(cell);
		NodeCellEditor editor = getEditor(cell);
		if(editor == null || (eventObject != null && !editor.isCellEditable(eventObject)))
			return false;
		beginEditing(view, editor);
		if(eventObject instanceof MouseEvent && ((MouseEvent)eventObject).getID() ==
				MouseEvent.MOUSE_CLICKED && mouseDelegate != null && isEditing()){
			mouseDelegate.mouseClicked((MouseEvent)eventObject);
		}
		return true;
	}

	/**
	 * Returns <code>true</code> if an editor is available for the
	 * specified cell.
	 */
	public boolean canEdit(Node cell){
		return getEditor(cell) != null;
	}

	/**
	 * Returns the editor which the <code>cellModel</code> provides for the
	 * <code>cell</code>, or <code>null</code> if it provides none.
	 */
	public NodeCellEditor getEditor(Node cell){
		Object value = cellModel != null ? cellModel.getValue(cell) : null;
		return value instanceof NodeCellEditor ? (NodeCellEditor)value : null;
	}

	/**
	 * Returns <code>true</code> if the DropTool has an active editor.
	 */
	public boolean isEditing(){
		return activeEditor != null;
	}

	/**
	 * Starts editing the specific <code>view</code> with the given
	 * <code>editor</code>. A running editing session is stopped first, or
	 * canceled if it cannot be stopped; if it is still running afterwards,
	 * nothing happens.
	 *
	 * @throws NullPointerException if <code>view</code> is <code>null</code>
	 * @see #cancelEditing()
	 * @see #stopEditing()
	 * @see #getActiveEditor()
	 */
	public void beginEditing(ItemView view, NodeCellEditor editor){
		if(isEditing() && !stopEditing())
			cancelEditing();
		if(isEditing() /*still*/) return;

		activeEditor = editor;
		editedElement = view;
		editor.addCellEditorListener(editingListener);
		JComponent component = editor.getEditorComponent(
				diagram, /*view*/editedElement, /*value*/getValue(editedElement.getNode()),
				/*selected*/editedElement.isSelected()
		);
		installEditor(component, editedElement);
	}

	public NodeCellEditor getActiveEditor(){
		return activeEditor;
	}

	/**
	 * Returns the cell which is or was last edited, or <code>null</code> if
	 * nothing has been edited yet.
	 */
	public Node getEditedCell(){
		return editedElement != null ? editedElement.getNode() : null;
	}

	/**
	 * Cancels the current editing session by invoking <code>cancelCellEditing()</code>
	 * on the <code>activeEditor</code>. If no editor has been installed, nothing
	 * happens.
	 */
	public void cancelEditing(){
		if(activeEditor != null)
			activeEditor.cancelCellEditing();
	}

	/**
	 * Stops the current editing session by invoking <code>stopCellEditing()</code>
	 * on the <code>activeEditor</code>. If no editor has been installed, nothing
	 * happens and this method succeeds (returns <code>true</code>).
	 */
	public boolean stopEditing(){
		return activeEditor != null ? activeEditor.stopCellEditing() : true;
	}

	/**
	 * This method is invoked by {@link #editingListener} when the current editor
	 * has stopped editing. It stores the editor's value for the edited cell
	 * through {@link #setValue(Node, Object)}.
	 */
	protected void onEditingStopped(){
		if(activeEditor != null){
			setValue(editedElement.getNode(), activeEditor.getCellEditorValue());
			activeEditor.removeCellEditorListener(editingListener);
			uninstallEditor();
			activeEditor = null;

			reset();
		}
	}

	/**
	 * This method is invoked when editing is canceled. The reference to the
	 * active editor is reset. No calls to {@link #setValue(Node, Object)} are made.
	 */
	protected void onEditingCanceled(){
		if(activeEditor != null){
			activeEditor.removeCellEditorListener(editingListener);
			uninstallEditor();
			activeEditor = null;

			reset();
		}
	}

	private final CellEditorListener editingListener = new EditingListener();
	final class EditingListener implements CellEditorListener{

		public void editingStopped(ChangeEvent event){
			onEditingStopped();
		}

		public void editingCanceled(ChangeEvent event){
			onEditingCanceled();
		}
	}

	public Object getValue(Node cell){
		return valueAccessor.read(editedElement.getNode());
	}

	public void setValue(Node cell, Object newValue){
		valueAccessor.write(cell, newValue);
	}

	protected boolean isEditTrigger(MouseEvent e){
		return e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2;
	}

	private void handleMouseEvent(MouseEvent e){
		if(!isEditing()){
			if(isEditTrigger(e)){
				ArrowStyle mod = hitTest(e);
				Node n = mod.getNode();
				if(n != null)
					startEditing(mod.getNode(), e);
			}
		}
		else{
			checkFocusOwner(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
			if(isEditing() && e.getID() == MouseEvent.MOUSE_PRESSED){
				Node n = hitTest(e).getNode();
				if(n == null || n != editedElement.getNode())
					if(!stopEditing()) cancelEditing();
			}
		}
	}

	public void mouseMoved(MouseEvent e){
		if(mouseDelegate != null)
			mouseDelegate.mouseMoved(e);
	}

	private void endEditIfFocusLost(MouseEvent e){
		if(e.getID() == MouseEvent.MOUSE_PRESSED){
			Node n = hitTest(e).getNode();
			if(n == null || n != editedElement.getNode())
				if(!stopEditing()) cancelEditing();
		}
	}

	public void mouseReleased(MouseEvent e){
		if(mouseDelegate != null){
			mouseDelegate.mouseReleased(e);
			endEditIfFocusLost(e);
		}
		else
			handleMouseEvent(e);
	}

	public void mouseDragged(MouseEvent e){
		if(mouseDelegate != null){
			mouseDelegate.mouseDragged(e);
			endEditIfFocusLost(e);
		}
		else
			handleMouseEvent(e);
	}

	public void mousePressed(MouseEvent e){
		if(mouseDelegate != null){
			mouseDelegate.mousePressed(e);
			endEditIfFocusLost(e);
		}
		else
			handleMouseEvent(e);
	}


	public void mouseClicked(MouseEvent e){
		if(mouseDelegate != null){
			mouseDelegate.mouseClicked(e);
			endEditIfFocusLost(e);
		}
		else
			handleMouseEvent(e);
	}

	/**
	 * Installs the specific <code>editor</code> on top of the specific
	 * <code>view</code>. The <code>editor</code> is added to the diagram's
	 * layer and sized to the area occupied by the <code>view</code>; mouse
	 * events are passed to it through a {@link MouseDelegate} and an
	 * {@link #overlayLayer} is added to the diagram. The {@link #focusListener}
	 * is registered if it is not yet.
	 *
	 * @throws NullPointerException if any argument is <code>null</code>
	 */
	protected void installEditor(JComponent editor, ItemView view){
		if(editor.getNextFocusableComponent() == null)
			editor.setNextFocusableComponent(diagram.getCanvas());
		diagram.getLayer().add(editor);
		editorComponent = editor;

		MouseDelegate delegate = new MouseDelegate();

		install(delegate, null, null, null);
		mouseDelegate = delegate;

		AffineTransform transform = AffineTransform.getTranslateInstance(
				view.getX(), view.getY()
		);

		delegate.attachTo(editor, transform);
		overlayLayer = new OverlayLayer(diagram, editor, transform);
		diagram.addOverlay(overlayLayer);

		editor.setBounds(
				/*x,y*/0,0,
				/*w,h*/(int)view.getWidth(), (int)view.getHeight()
		);
		editor.validate();
		editor.requestFocusInWindow();
		editor.repaint();

		if(focusListener == null){
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			focusListener = new FocusOwnerListener(manager);
			manager.addPropertyChangeListener("permanentFocusOwner", focusListener);
		}
	}
	class FocusOwnerListener implements PropertyChangeListener{

		public
		FocusOwnerListener(KeyboardFocusManager manager){
			focusManager = manager;
		}

		private final KeyboardFocusManager focusManager;

		public void propertyChange(PropertyChangeEvent e){
			checkFocusOwner(focusManager.getPermanentFocusOwner());
		}

	}

	/**
	 * Removes the editor component and its overlay from the diagram and
	 * detaches the mouse delegate. If attached, the {@link #focusListener} is
	 * detached from the <code>KeyboardFocusManager</code>, then reset to <code>null</code>.
	 */
	protected void uninstallEditor(){
		if(focusListener != null){
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			manager.removePropertyChangeListener("permanentFocusOwner", focusListener);
			focusListener = null;
		}

		if(editorComponent != null){
			mouseDelegate.detach();
			diagram.getLayer().remove(editorComponent);
			diagram.removeOverlay(overlayLayer);
			diagram.getCanvas().repaint();
			mouseDelegate = null;
		}
		editorComponent = null;
	}

	/**
	 * Walks up the specific Component and its parent hierarchy. If it is not
	 * inside the diagram's layer but inside the diagram's root window, the
	 * editing is stopped, or canceled if it cannot be stopped.
	 */
	private void checkFocusOwner(Component component){
		if(!isEditing()) return;
		while(component != null){
			if(component == diagram.getLayer())
				break;
			else if((component instanceof Window) || (component instanceof Applet && component.getParent() == null)){
				if(component == SwingUtilities.getRoot(diagram)){
					if(!stopEditing())
						cancelEditing();
				}
				break;
			}
			component = component.getParent();
		}
	}
}

package app.layout3;

import app.linked.ChainList;
import app.linked.Cursor2;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Stack;

/**
 * Keeps track of the active mode of a tool, together with a stack of previously active modes.
 * 
 * @see AbstractTool2
 */
public class ModeManager implements ModeHolder {
	public ModeManager() {
		propertySupport = new PropertyChangeSupport(this);
	}
	public ModeManager(Canvas2 tool) {
		this();
		attachTool(tool);
	}
	
	public Canvas2 getTool() {
		return tool;
	}
	
	protected Canvas2 tool;
	
	private EditorView view;
	
	private Stack modeStack = new Stack();
	private AbstractTool2 mode;
	
	private ChainList observers = new ChainList();
	
	public void attachTool(Canvas2 tool) {
		// Any previously attached tool is detached first, so its view drops the active mode before
		// the new view is looked up.
		if (this.tool != null) {
			detachTool();
		}
		if (tool != null) {
			tool.setModeManager(this);
			this.tool = tool;
			
			this.view = null;
			Element2 element = tool.getElement();
			if (element != null && element instanceof EditorView) {
				this.view = (EditorView) element;
			}
			
			// Rebinds the current mode to the new view, firing a "Mode" change from the mode to
			// itself.
			if (this.view != null && this.mode != null) {
				changeMode(this.mode);
			}
		}
	}
	
	public void detachTool() {
		this.tool = null;
		// Only the view loses the mode; the view field and the mode stay set, so a later
		// setElement or changeMode still refers to the old view.
		if (this.view != null && this.mode != null) {
			this.view.removeMode(this.mode);
		}
	}

	/**
	 * Removes the active mode, restoring the mode on the mode-stack.
	 */
	public void popMode() {
		// Throws EmptyStackException when nothing was pushed; the restored mode can be null if
		// pushMode ran while no mode was active.
		changeMode((AbstractTool2) modeStack.pop());
	}
	
	/**
	 * Activates the given mode and pushes the current mode to the mode stack.
	 */
	public void pushMode(AbstractTool2 mode) {
		mode.setActive(true);
		// The previous mode is pushed even when null, so a matching popMode can return to "no
		// mode".
		modeStack.push(this.mode);
		changeMode(mode);
	}
	
	/**
	 * Switches to the given mode and clears the mode stack.
	 */
	public void resetMode(AbstractTool2 mode) {
		modeStack.clear();
		changeMode(mode);
	}

	protected void changeMode(AbstractTool2 mode) {
		if (this.mode != null) {
			// The old mode is unbound before listeners hear of the change, and the new one is
			// bound only after the field is updated.
			unbindMode(this.view, this.mode);
		}
		// PropertyChangeSupport fires nothing when old and new modes are equal and non-null.
		propertySupport.firePropertyChange("Mode", this.mode, mode);
		this.mode = mode;
		bindMode(this.view, this.mode);
	}
	
	public AbstractTool2 getMode() {
		return this.mode;
	}
	
	/**
	 * Adds an observer to the list of observers of this ModeManager.
	 */
	public void addObserver(AbstractTool2 observer) {
		observers.addLastNode(observer);
	}

	public void removeObserver(AbstractTool2 observer) {
		observers.remove(observer);
	}
	
	public Cursor2 getObservers() {
		return observers.newCursor();
	}

	public void setElement(Element2 e) {
		// Unbinding runs even when the mode is null; unbindMode only checks the view.
		unbindMode(this.view, this.mode);
		if (e instanceof EditorView) {
			this.view = (EditorView) e;
			bindMode(this.view, this.mode);
		} else {
			this.view = null;
		}
	}
	
	protected static void bindMode(EditorView ev, AbstractTool2 mode) {
		if (ev == null || mode == null) {
			return;
		}
		mode.setView(ev);
		ev.addMode(mode);
	}
	
	protected static void unbindMode(EditorView ev, AbstractTool2 mode) {
		if (ev == null) {
			return;
		}
		ev.removeMode(mode);
	}
	
	private PropertyChangeSupport propertySupport;
	
	public void addModeListener(PropertyChangeListener l) {
		propertySupport.addPropertyChangeListener(l);
	}
	
	public void removeModeListener(PropertyChangeListener l) {
		propertySupport.removePropertyChangeListener(l);
	}
	
}

package com.welneria.framework.gui.listeditor;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.list.SelectableList;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog that wraps a SelectableList panel. The panel is created in createButtons(), so it is
 * null before the superclass has run that step.
 */
public abstract class ListEditorDialog<T, S extends SelectableList<T>> extends AbstractDialog {

	private S listPanel;
	private boolean modified;
	
	/**
	 * Create a new ListEditorDialog.
	 * @param parent The parent window.
	 * @see #createListPanel() 
	 */
	public ListEditorDialog(Window parent) {
		super(parent);
	}
	
	/**
	 * Create the list panel for the dialog.
	 * @return The new list panel.
	 */
	protected abstract S createListPanel();
	
	/* Controller Methods */
	
	/**
	 * Mark the dialog modified.
	 */
	public void markModified() {
		// The dialog never sets this flag itself; callers have to mark and clear it.
		modified = true;
	}
	
	/**
	 * Check if the dialog has been modified. 
	 * @return Whether the dialog is modified.
	 */
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * Mark the dialog no longer modified.
	 */
	public void clearModified() {
		modified = false;
	}	
	
	/**
	 * Set the items for the list panel.
	 * @param items The list of items.
	 */
	public void setItems(List<T> items) {
		// Throws NullPointerException if called before createButtons() has created the list panel.
		getListPanel().setItems(items);
	}

	/**
	 * Get the items from the list panel.
	 * @return The list of items.
	 */
	public List<T> getItems() {
		return getListPanel().getItems();
	}

	/* Layout */
	
	/**
	 * Get the list panel created by {@link #createListPanel()}.
	 * @return
	 * 		The list panel.
	 */
	protected S getListPanel() {
		return listPanel;
	}
	
	/* Initialization */
	
	@Override
	protected void createButtons() {
		super.createButtons();
		listPanel = createListPanel();
	}
	
	@Override
	protected void addListeners() {
		super.addListeners();
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Focus goes to the list each time the dialog is shown, not just the first time.
				listPanel.focusList();
			}
		});
	}
	
	@Override
	protected JComponent getScaledSavedBounds() {
		JPanel mainPanel;
		mainPanel = new JPanel(new MigLayout("insets 3, wrap", "[fill, grow]"));
		// This relies on createButtons() having already run; otherwise a null panel would be
		// added.
		mainPanel.add(listPanel, "grow, pushy");
		return mainPanel;
	}
}

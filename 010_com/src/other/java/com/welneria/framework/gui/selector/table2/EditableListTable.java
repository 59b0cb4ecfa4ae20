/*
 * JIDE hierarchical table that shows an EditableListPanel's items and opens one child panel under
 * the selected row. Selecting a row expands it. The component factory asks the owner panel for a
 * child panel, keeps it in editor and clears it again on collapse. The table refuses to collapse
 * the selected row. Tab and Shift+Tab move focus out of the table, and the start-editing key
 * focuses the open panel.
 */
package com.welneria.framework.gui.selector.table2;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class EditableListTable<E> extends HierarchicalTable {

	private EditableListPanel<E> owner;
	private ExpandableListTableModel<E> model;
	/**
	 * The child panel most recently built by the component factory; closeEditor, startEditing and
	 * destroyChildComponent all act on it.
	 */
	private ExpandedRowPanel<E> editor;

	@SuppressWarnings("serial")
	public EditableListTable(EditableListPanel<E> owner, ExpandableListTableModel<E> model) {
		super();
		this.owner = owner;
		this.model = model;
		setModel(model);
		setupTable();

	}

	public ExpandedRowPanel<E> getEditor() {
		return editor;
	}

	/**
	 * Notifies the open panel only while a row is selected and a panel exists; it does not
	 * collapse the row.
	 */
	public void closeEditor() {
		if (getSelectedRow() > -1) {
			if (editor != null) {
				editor.onCleared();
			}
		}
	}

	@Override
	public void setSelectionBackground(Color selectionBackground) {
		super.setSelectionBackground(selectionBackground);

		// The selection test comes first, so the owner is not consulted while nothing is selected.
		// Otherwise the selected row is refreshed so it shows the new background.
		if (getSelectedRow() > -1 && getOwner().isEditingEnabled()) {
			refreshRow(getSelectedRow());
		}
	}

	public EditableListPanel<E> getOwner() {
		return owner;
	}

	private void setupTable() {
		// No column carries the expand control; rows open through the selection listener below.
		setHierarchicalColumn(-1);
		// Only one row may be expanded, so expanding the new selection closes the previous one.
		setSingleExpansion(true);
		setShowGrid(false);
		// A zero-size header hides the column header.
		getTableHeader().setPreferredSize(new Dimension(0,0));
		setRowAutoResizes(true);
		// Column 0 always exists because the model reports exactly one column, and owner is
		// already set when this runs.
		getColumnModel().getColumn(0).setCellRenderer(owner.createCellRenderer());

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		setComponentFactory(new HierarchicalTableComponentFactory() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public Component createChildComponent(HierarchicalTable table, Object value, int row) {
				// The model's getChildValueAt returns the row's item, so value is the item itself.
				E item = (E) value;
				// A new panel is requested on each expansion and replaces the previous one in
				// editor. If the owner returns null, no child is shown.
				editor = owner.createChildPanel(item);
				if (editor != null) {
					editor.setItem(item);
				}
				return editor;
			}

			public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
				// restores focus for selecting the row
				Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				// If focus is inside the panel being removed, it moves back to the table first, so
				// focus is not lost along with the component.
				if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, editor)) {
					table.requestFocus();
				}
				// Acts on the editor field rather than the component argument, then clears its
				// item.
				editor.onCleared();
				editor.setItem(null);
			}
		});

		getSelectionModel().addListSelectionListener(e -> {
			int sel = getSelectedRow();
			if (sel != -1) {
				// Tells the model that the row below the selection changed, so it is redrawn along
				// with the expansion.
				model.updateNextRow(sel);
				this.expandRow(sel);
			}
		});

		// JTable binds Tab to this action name; it now moves focus to the next component instead
		// of the next cell.
		getActionMap().put("selectNextColumnCell", new AbstractAction() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			}
		});

		// The Shift+Tab counterpart, which moves focus to the previous component.
		getActionMap().put("selectPreviousColumnCell", new AbstractAction() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
			}
		});

		getActionMap().put("startEditing", new AbstractAction() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				int sel = getSelectedRow();
				// Expands the selected row first if needed, so editor refers to that row's panel
				// before it takes focus.
				if (!isExpanded(sel)) {
					expandRow(sel);
				}
				editor.requestFocus();
			}
		});
	}

	@Override
	public void collapseRow(int row) {
		// The selected row stays expanded; collapse requests for it are ignored.
		if (!isRowSelected(row)) {
			super.collapseRow(row);
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// fills pane when there is space
		if (getParent() instanceof JViewport) {
			// Stretches the table to the viewport height only when the viewport is taller than the
			// table's preferred height; otherwise the table scrolls.
			return (getParent().getHeight() > getPreferredSize().height);
		}
		return false;
	}
}

/*
 * Single-column hierarchical table in which the selected row is expanded into an editor panel
 * supplied by the owning list panel. A selection listener expands each newly selected row; the
 * component factory creates the editor on expansion, keeps it in activeEditor, and on collapse
 * commits it and clears its value. Single selection plus single expansion keep one row open at a
 * time, and collapseRow refuses to close the selected row. Tab and Shift+Tab move focus between
 * components, and the start-editing key expands the row and focuses its editor.
 */
package com.welneria.framework.gui.p.table;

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

/**
 * Hierarchical tables that have a collapsed appearance and expand the selected row for editing purposes
 */
@SuppressWarnings("serial")
public class EditableTable<E> extends HierarchicalTable{

	private EditableListPanel<E> owner;
	private HierarchicalListModel<E> model;

	/**
	 * Set by the component factory each time a row expands; after a collapse it still points to
	 * the last editor.
	 */
	private RowEditorPanel<E> activeEditor;

	public EditableTable(EditableListPanel<E> owner, HierarchicalListModel<E> model){
		this.owner = owner;
		this.model = model;
		setModel(model);
		configure();
	}

	public RowEditorPanel<E> getActiveEditor(){
		return activeEditor;
	}

	public void finishEditing(){
		// Does nothing when no row is selected or no editor has been created yet.
		if(getSelectedRow() > -1 && activeEditor != null){
			activeEditor.finishEditing();
		}
	}

	@Override
	public void setSelectionBackground(Color selectionBackground){
		super.setSelectionBackground(selectionBackground);
		// Redraws the selected row so it shows the new selection color.
		if(getSelectedRow() > -1 && getOwner().shouldRefreshRow()){
			refreshRow(getSelectedRow());
		}
	}

	public EditableListPanel<E> getOwner(){
		return owner;
	}

	private void configure(){
		setHierarchicalColumn(-1);
		setSingleExpansion(true);
		setShowGrid(false);
		// A zero-size preferred size hides the column header without removing the header object.
		getTableHeader().setPreferredSize(new Dimension(0, 0));
		setRowAutoResizes(true);
		getColumnModel().getColumn(0).setCellRenderer(owner.createCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setComponentFactory( new HierarchicalTableComponentFactory() {
			
			public Component createChildComponent( HierarchicalTable table, Object value, int row ){
				// The owner may return null; in that case no value is set and null is returned as
				// the child component.
				activeEditor = owner.createRowEditor((E)value);
				if(activeEditor != null){
					activeEditor.setValue((E)value);
				}
				return activeEditor;
			}
			
			public void destroyChildComponent( HierarchicalTable table, Component component, int row ){
				Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				// If focus is inside the editor being removed, it moves back to the table first,
				// so it is not left on a component that is going away.
				if(focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, activeEditor)){
					table.requestFocus();
				}
				activeEditor.finishEditing();
				activeEditor.setValue(null);
			}
		});

		getSelectionModel().addListSelectionListener(event -> {
			int selectedRow = getSelectedRow();
			if(selectedRow != -1){
				model.fireNextRowUpdated(selectedRow);
				expandRow(selectedRow);
			}
		});

		// move focus between components instead of between cells
		getActionMap().put("selectNextColumnCell", new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			}
		});
		getActionMap().put("selectPreviousColumnCell", new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
			}
		});
		getActionMap().put("startEditing", new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				int row = getSelectedRow();
				if(!isExpanded(row)){
					expandRow(row);
				}
				activeEditor.requestFocus();
			}
		});
	}

	/**
	 * Keeps the selected row expanded.
	 */
	@Override
	public void collapseRow(int row){
		if(!isRowSelected(row)){
			super.collapseRow(row);
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight(){
		if(getParent() instanceof JViewport){
			return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
		}
		return false;
	}
}

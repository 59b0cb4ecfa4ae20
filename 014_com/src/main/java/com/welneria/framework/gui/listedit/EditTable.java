package com.welneria.framework.gui.listedit;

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
 * Hierarchical table of an edit list.
 *
 * @param E - List type.
 */
public class EditTable<E> extends HierarchicalTable
{
	private EditList<E> owner;
	private ListTableModel<E> model;
	private ListCellPanel<E> activeCell;

	/**
	 * Constructor.
	 *
	 * @param owner The list that owns this table.
	 * @param model The table model.
	 */
	public EditTable(final EditList<E> owner, final ListTableModel<E> model)
	{
		super();

		this.owner = owner;
		this.model = model;

		setModel(model);

		configure();
	}

	/**
	 * Returns the active editing cell component.
	 *
	 * @return The active editing cell component.
	 */
	public ListCellPanel<E> getActiveCell()
	{
		return activeCell;
	}

	/**
	 * Commits the active cell instructing the cell editor to perform stop editing event.
	 */
	public void commitActiveCell()
	{
		// With no selected row there is no expanded editor, so nothing is committed.
		if (getSelectedRow() > -1)
		{
			if (activeCell != null)
			{
				activeCell.commit();
			}
		}
	}

	@Override
	public void setSelectionBackground(Color selectionBackground)
	{
		super.setSelectionBackground(selectionBackground);

		// Refreshes the row for color changes.
		if (getSelectedRow() > -1 && getOwner().isRefreshOnSelect())
		{
			refreshRow(getSelectedRow());
		}
	}

	/**
	 * Gets the owner list.
	 *
	 * @return The owner list.
	 */
	public EditList<E> getOwner()
	{
		return owner;
	}

	private void configure()
	{
		// A column of -1 means no column shows an expand toggle; rows expand from selection only.
		setHierarchicalColumn(-1);
		setSingleExpansion(true);
		setShowGrid(false);
		getTableHeader().setPreferredSize(new Dimension(0, 0));
		setRowAutoResizes(true);
		getColumnModel().getColumn(0).setCellRenderer(owner.createCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setComponentFactory(new HierarchicalTableComponentFactory()
		{
			@Override
			public Component createChildComponent(HierarchicalTable table, Object paramObject, int paramInt) {

				E obj = (E)paramObject;
				// Only one row is expanded at a time, so activeCell always holds the panel of the
				// latest child.
				activeCell = owner.createCellPanel(obj);

				if (activeCell != null)
					activeCell.setValue(obj);

				return activeCell;
			}

			@Override
			public void destroyChildComponent(HierarchicalTable table, Component paramJComponent, int paramInt)
			{
				Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

				// Moves the focus to the table when it is inside the active cell.
				if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, activeCell))
				{
					table.requestFocus();
				}

				// Edits are committed before the value is cleared, or they would be lost on
				// collapse.
				activeCell.commit();
				activeCell.setValue(null);
			}
		});
		getSelectionModel().addListSelectionListener(e -> {
			int selectedRow = getSelectedRow();

			if (selectedRow != -1)
			{
				// Refreshes the row following the newly selected row.
				model.refreshFollowingRow(selectedRow);

				// Expands the row for editing.
				expandRow(selectedRow);
			}
		});

		// Tab and Shift+Tab move focus between components instead of cells, reaching the controls
		// inside the expanded panel.
		getActionMap().put("selectNextColumnCell", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.focusNextComponent();
			}
		});

		getActionMap().put("selectPreviousColumnCell", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.focusPreviousComponent();
			}
		});

		getActionMap().put("startEditing", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				int selectedRow = getSelectedRow();

				// Assumes a selected row; with no selection, getSelectedRow is -1.
				if (!isExpanded(selectedRow))
				{
					expandRow(selectedRow);
				}

				activeCell.requestFocus();
			}
		});
	}

	@Override
	public void collapseRow(int rowIndex)
	{
		// The selected row stays expanded; only unselected rows can collapse.
		if (!isRowSelected(rowIndex))
		{
			super.collapseRow(rowIndex);
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		// The table fills the viewport height when shorter, so the empty area below shows the
		// table background.
		if (getParent() instanceof JViewport)
		{
			return (getParent().getHeight() > getPreferredSize().height);
		}
		return false;
	}
}

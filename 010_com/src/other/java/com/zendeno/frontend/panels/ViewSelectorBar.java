/*
 * Keeps a one-row, horizontally scrolling list of actions, rebuilt from the subclass's getActions
 * whenever reloadList runs. A user selection performs the selected action, while select changes
 * the selection without performing anything, through the suppressEvents flag that the selection
 * listener checks. reloadList tries to keep the chosen entry across rebuilds and remembers one
 * that disappeared as pending, selecting it again once it returns. Subclasses must call buildUi
 * after their own state is ready, since filling the list already calls getActions and possibly
 * onNoActions.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ArrowScrollPane;
import com.welneria.framework.gui.ExpandableList;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ListSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/*
 * A horizontal list of actions rendered with their names and icons.
 * Selecting an entry performs its action.
 */
public abstract class ViewSelectorBar<A extends Action> extends JPanel
{
	public static final String buttonTextKey = "buttonText";
	public static final int horizontalInset = 4;

	protected ViewSelectorBar()
	{
	}

	protected abstract List<A> getActions();

	protected void buildUi()
	{
		createList();
		buildLayout();
	}

	public void select(A action)
	{
		// While set, the selection listener returns early, so the new action is not performed.
		suppressEvents = true;
		try
		{
			// currentAction records the entry selected before this call, not the new one.
			currentAction = getSelectedAction();
			list.setSelectedValue(action, true);
			
			// if nothing was selected before, the new selection becomes the current action
			if (currentAction == null)
				currentAction = getSelectedAction();
		}
		finally
		{
			suppressEvents = false;
		}
	}
	
	/*
	 * Selects the current action again and keeps it as the current action.
	 */
	public void refreshSelection()
	{
		// The refreshing flag stops a nested call from re-entering while select runs.
		if (currentAction == null || refreshing)
			return;
		
		refreshing = true;
		try
		{
			Action action = currentAction;
			select(currentAction);
			
			// select() replaces the current action, so restore it
			currentAction = (A) action;
		}
		finally
		{
			refreshing = false;
		}
	}

	protected void createList()
	{
		list = new ExpandableList()
		{
			@Override
			protected void adjustCellBounds(Rectangle bounds)
			{
				// Cells are drawn 4 pixels narrower and 2 pixels shorter and moved down by one,
				// leaving a pixel above and below.
				bounds.width -= horizontalInset;
				
				bounds.height -= 2;
				bounds.y++;
			}
		};
		list.setBorder(GuiUtils.createEmptyBorder(0, 2, 0, 2));
		
		// The list is filled before the listener is added, so the first entry chosen here is
		// selected without its action running.
		reloadList();
	
		list.addListSelectionListener(e -> {
			// Events while the selection is still adjusting are ignored so the action runs once,
			// after the selection settles.
			if (suppressEvents || e.getValueIsAdjusting())
				return;
			Action action = getSelectedAction();
			if (action != null)
				action.actionPerformed(new ActionEvent(list, 0, null));
		});
		
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setCompact(false);
		// Horizontal wrap with one visible row lays all entries out in a single row.
		list.setVisibleRowCount(1);
		list.setExpandedTip(false);
		list.setName(getListName());

		list.setBackground(GuiUtils.getLazyTextColor());
	}
	
	protected String getListName()
	{
		return listNameDefault;
	}
	
	protected ExpandableList getList()
	{
		return list;
	}

	protected void reloadList()
	{
		Action selectedAction = getSelectedAction();
		DefaultListModel<Object> listModel = new DefaultListModel<>();
		List<A> actions = getActions();
		for (Action action: actions)
			listModel.addElement(action);
		list.setListModel(listModel);

		// Selection order: a pending entry that is back wins, then the entry selected before the
		// reload, then the first entry, otherwise onNoActions. Example: with B selected, reloading
		// [A] selects A and keeps B pending; reloading [A, B] afterwards selects B and clears the
		// pending entry.
		if (actions.contains(pendingAction))
		{
			list.setSelectedValue(pendingAction, true);
			pendingAction = null;
		}
		else if (actions.contains(selectedAction))
			list.setSelectedValue(selectedAction, true);
		else if (!actions.isEmpty())
		{
			pendingAction = (A) selectedAction;
			list.setSelectedIndex(0);
		}
		else
			onNoActions();

		list.repaint();
	}
	
	protected void onNoActions()
	{
	}

	public void setCompact(boolean compact)
	{
		ListSupport.setRenderer(list, compact ? new CompactActionCellRenderer() : new ActionCellRenderer());
	}

	protected void buildLayout()
	{
		setName("viewSelectorBar");
		setBackground(GuiUtils.getLazyTextColor());

		setLayout(new MigLayout("insets 0", "[grow]", "[]"));
		ArrowScrollPane scrollPane = new ArrowScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
		{
			@Override
			public Dimension getMinimumSize()
			{
				Dimension result = super.getMinimumSize();
				// Minimum height equals preferred height so the bar is never squeezed shorter than
				// one row.
				result.height = getPreferredSize().height;
				return result;
			}
		};
		add(scrollPane, "grow");
	}

	public A getSelectedAction()
	{
		return (A) list.getSelectedValue();
	}

	public static final String listNameDefault = "viewSelectorBarList";
	private ExpandableList list;
	private boolean suppressEvents;
	private A currentAction;
	private boolean refreshing;
	private A pendingAction;

	private static class CompactActionCellRenderer extends ActionCellRenderer
	{
		@Override
		protected Border getCellBorder()
		{
			return compactBorder;
		}

		private static final Border compactBorder = createBorder(5);
	}

	private static class ActionCellRenderer extends DefaultListCellRenderer
	{
		private ActionCellRenderer()
		{
			setHorizontalAlignment(JLabel.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Action action = (Action)value;
			// Draws the action's name and small icon, passing false for selection and focus so no
			// cell gets the selected or focused look.
			super.getListCellRendererComponent(list, action.getValue(Action.NAME), index, false, false);
			setIcon((Icon)action.getValue(Action.SMALL_ICON));
			setBackground(GuiUtils.getLazyTextColor());
			setBorder(getCellBorder());
			return this;
		}

		protected Border getCellBorder()
		{
			return defaultBorder;
		}

		protected static final int cellPadding = 10;
		private static final Border defaultBorder = createBorder(cellPadding);

		protected static Border createBorder(int vcp)
		{
			// Vertical padding is vcp on top and bottom, with 10 pixels on the left and 14 on the
			// right; the compact renderer uses 5 instead of 10 vertically.
			return GuiUtils.createEmptyBorder(vcp, cellPadding, vcp, cellPadding + 4);
		}
	}
}

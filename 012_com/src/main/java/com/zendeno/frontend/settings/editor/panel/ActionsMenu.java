/*
 * Manages the table of a trigger's actions on the wizard's actions page. The insert button opens a
 * popup of the action types allowed for the wizard's trigger; choosing one creates that action,
 * adds and selects it, and marks the wizard as modified. Editing goes through one cached panel per
 * action type, which serves as both the child editor and the cell editor.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.A.A.B.hierarchy.CellPanel;
import com.A.A.B.hierarchy.ChildEditor;
import com.A.A.B.hierarchy.ValidatingTableController;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionType;
import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.sessions.triggers.wizard.pages.ActionsPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableCellRenderer;

/**
 * Component that represents the "actions" section of the wizard.
 */
public class ActionsMenu extends ValidatingTableController<Action2>
{
	private ActionsPage context;
	private JPopupMenu popupMenu2;
	/**
	 * Holds one panel per action type, created on first request and reused for every later action
	 * of that type.
	 */
	private Map<ActionType, BaseActionPanel> panelCache;

	public ActionsMenu(ActionsPage context)
	{
		super(context);

		this.context = context;

		panelCache = new HashMap<ActionType, BaseActionPanel>();
	}

	public void onDataChanged()
	{
		context.getWizard().setModified(true);
	}

	protected void prepareFocus()
	{
		context.prepareFocus();
	}

	public ActionsPage getContext()
	{
		return context;
	}

	protected TableCellRenderer createCellRenderer()
	{
		return new ActionCellRenderer();
	}

	/**
	 * Maps the class to its action type and returns that type's cached panel, creating it through
	 * the type on first use; an unrecognised class throws rather than returning null.
	 */
	protected BaseActionPanel getPanelFor(Class value)
	{
		ActionType type = ActionType.forClass(value);
		if (type == null)
			throw new RuntimeException("Unknown action class " + value);

		BaseActionPanel result = panelCache.get(type);

		if (result == null)
		{
			result = type.createEvent(this);

			panelCache.put(type, result);
		}

		return result;
	}

	protected String getItemName(boolean plural)
	{
		return plural ? "actions" : "action";
	}

	protected void onInsert()
	{
		// The menu is built once and kept, so its items match the trigger type at the time of the
		// first insert.
		if (popupMenu2 == null)
			popupMenu2 = buildMenu();

		JButton plusButton = getInsertButton();

		// Places the popup just below the insert button, in the parent's coordinates, which is
		// where the button's x and y are measured.
		popupMenu2.show(plusButton.getParent(), plusButton.getX(), plusButton.getY() + plusButton.getHeight());
	}

	protected void onRemove()
	{
		super.onRemove();

		// Repaints only when the last action has been removed, so the empty table is redrawn.
		if (getItemList().size() == 0)
			repaint();
	}

	private JPopupMenu buildMenu()
	{
		JPopupMenu result = new JPopupMenu();

		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each menu item carries its type's key as the action command, so the key leads
				// straight back to the chosen type.
				ActionType actionType = ActionType.findByKey(e.getActionCommand());

				Action2 newAction = actionType.newAction();

				addItem(newAction);
				selectItem(newAction);

				onDataChanged();
			}
		};

		TriggerType triggerType = TriggerType.fromTrigger(context.getWizard().getTrigger());

		for (ActionType type : triggerType.getActionTypes())
		{
			JMenuItem menuItem = new JMenuItem(type.toString(), type.getSmallIcon());
			menuItem.setActionCommand(type.getKey());
			menuItem.addActionListener(listener);

			result.add(menuItem);
		}

		return result;
	}

	protected ChildEditor createChildEditor(Class valueClass)
	{
		return getPanelFor(valueClass);
	}

	protected CellPanel createEditor(Class valueClass)
	{
		return getPanelFor(valueClass);
	}
}

/*
 * Base toolbar action that maps a click to a named view on its ViewHost. Each subclass passes a
 * label, and getSizeMode turns that label into the view name; subclasses override it to route to
 * notice views. actionPerformed asks the host to show that view, with flags derived from the
 * action command. prepare lets a view-change dialog pass settings to the action before it runs.
 */
package com.zendeno.frontend.heap.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.heapwalker.ViewChangeDialog;
import com.zendeno.frontend.selection.view.ViewHost;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

public abstract class ViewModel extends ToolbarAction
{
	/**
	 * Command sent by GroupList.runAction; it sets the third argument of showView.
	 */
	public static String NEW_DATA_SET_COMMAND = "newDataSet";
	/**
	 * Command that forces the second argument of showView to true.
	 */
	public static String HISTORY_COMMAND = "history";
	public static final String OVERVIEW_ICON = "overviewIcon";
	public static final String REFRESH = "refresh";
	
	public String getLabel()
	{
		return label;
	}
	
	private ViewHost view;
	
	private String label;
	
	public ViewModel(ViewHost view, String label)
	{
		this.view = view;
		this.label = label;
		putValue("buttonText", label);
	}
	
	protected ViewHost getView()
	{
		return this.view;
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();
		boolean cmd0 = (command != null) && command.equals(HISTORY_COMMAND);
		boolean newDataCmd = (command != null) && command.equals(NEW_DATA_SET_COMMAND);
		
		// A null label makes the action do nothing.
		if (label != null)
		{
			String name1 = this.getSizeMode();
			
			// a refresh, or a toggle button clicked again on the view already shown
			boolean cmd2 = REFRESH.equals(event.getActionCommand());
			// This compares the resolved view name, so a notice view that is already current also
			// counts as shown.
			boolean cmd3 = (event.getSource() instanceof JToggleButton) && name1.equals(view.getCurrentViewName());
			
			boolean cmd4 = cmd2 || cmd3;
			
			// Example: clicking a toggle button while "classes" is current sets cmd3, so the
			// second flag is true; a plain click naming a different view passes false.
			view.showView(name1, cmd0 || cmd4, newDataCmd, null);
		}
	}
	
	public String toString()
	{
		return (String) this.getValue(NAME);
	}
	
	protected String getSizeMode()
	{
		return this.label;
	}
	
	public Object getExtra()
	{
		return "";
	}
	
	public void prepare(ViewChangeDialog dialog)
	{
		
	}
	
}

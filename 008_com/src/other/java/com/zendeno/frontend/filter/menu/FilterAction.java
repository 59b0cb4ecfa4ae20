/*
 * Base class for actions that add a class or package filter. Subclasses supply the mode, label and
 * icon. actionPerformed appends a FilterConfig of that mode to the main window's filter list,
 * refreshes the tree from the view's root and tells the user how to undo it.
 */
package com.zendeno.frontend.filter.menu;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterMode;
import com.zendeno.settings.HelpTopic;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class FilterAction extends BaseAction {
	private String filterName;
	private AbstractTreeView context;

	protected FilterAction(String string, AbstractTreeView context) {
		filterName = string;
		this.context = context;
		
		// The constructor calls the abstract getLabel and getIcon, so subclasses must answer them
		// without their own instance fields, which are not yet set; both subclasses return
		// constants.
		String name = getLabel() + " <b>" + string + "</b>";
		name = "<html>" + name;
		putValue(NAME, name);
		
		putValue(SMALL_ICON, getIcon());
	}
	
	protected abstract FilterMode getFilterType();

	protected abstract String getLabel();
	
	protected abstract Icon getIcon();

	public void actionPerformed(ActionEvent e) {
		FilterConfig config = new FilterConfig(getFilterType(), filterName);
		MainWindow mainWindow = context.getMainWindow();
		mainWindow.getFilterSettings().getFilterList().getFilters().add(config);
		// The refresh runs after the list change so the new filter applies to the rebuilt tree.
		mainWindow.refreshTree(context.getRootNode(), true);
		GuiHelper.showMessageWithSettings(context, "To revert this change, edit the session settings, activate the \"Filter Settings\" section\n" +
				"and delete the filter there.", JOptionPane.INFORMATION_MESSAGE, HelpTopic.ADD_FILTER_MESSAGE);
	}
}

/*
 * Base for menu actions that add one class or package filter to the session and then reapply the
 * view. Subclasses supply the filter type and the verb shown in the label.
 */
package com.zendeno.frontend.timeline.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.export.MessageFlag;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.session.IconCache;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class FilterAction extends ToolbarAction {
	private String filterName;
	private AbstractCallTreeView view;

	protected FilterAction(String filterName, AbstractCallTreeView view) {
		this.filterName = filterName;
		this.view = view;
		// This runs the subclass overrides before their own constructors finish, so those
		// overrides must return constants. For Ignore and com.a. the name is <html>Ignore
		// <b>com.a.
		putValue(NAME, "<html>" + getButtonSize() + " <b>" + filterName + "</b>");
		putValue(SMALL_ICON, IconCache.getSmallIcon(getFilterType()));
	}

	protected abstract FilterType getFilterType();

	protected abstract String getButtonSize();

	@Override
	public void actionPerformed(ActionEvent e) {
		FilterConfig filter = new FilterConfig(getFilterType(), filterName);
		SessionFrame sessionFrame = (SessionFrame) view.getSessionFrame();
		// The filter is appended to the session's filter list. The view change is then applied and
		// the user is told how to revert it.
		sessionFrame.getSessionConf().getFilterRoot().getFilters().add(filter);
		sessionFrame.applyViewChange(view.getViewKey(), true);
		IconLoader.showMessage(view, "Configuration change has been applied", "To revert this change, edit the session settings, activate the \"Filter Settings\" section\n" + "and delete the filter there.", JOptionPane.INFORMATION_MESSAGE, MessageFlag.ADD_FILTER_MESSAGE);
	}
}

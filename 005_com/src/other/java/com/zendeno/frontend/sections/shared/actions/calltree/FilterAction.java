/*
 * Base for actions that append one filter rule for a fixed pattern to the session's filter list,
 * refresh the context's section and show an informational message on how to revert. Subclasses
 * supply the rule type and label. Both are called from this constructor before subclass fields are
 * initialized, so they must not depend on such fields.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.FilterModeIcons;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterRuleType;
import com.zendeno.settings3.Feature;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class FilterAction extends ToolbarAction {

	private String pattern;
	private CallTreeContext context;

	protected FilterAction(String pattern, CallTreeContext context) {
		this.pattern = pattern;
		this.context = context;
		setName4(buildLabel(pattern));
		putValue(SMALL_ICON, FilterModeIcons.getSmallIcon(getFilterType()));
	}

	protected abstract FilterRuleType getFilterType();

	protected abstract String buildLabel(String pattern);

	@Override
	public void actionPerformed(ActionEvent e) {
		FilterConfig fc = new FilterConfig(getFilterType(), pattern);
		FrontendContext ctx = (FrontendContext)context.getFrontendContext();
		// The rule is appended at the end of the list with no duplicate check.
		ctx.getSessionConf().getFilterList().getFilters().add(fc);
		// The section is refreshed before the message appears, so the view already reflects the
		// new rule.
		ctx.refresh(context.getSection(), true);
		Dialogs.showMessageFull(context,
								CommonMessages.getString("configuration.change.applied.alert"),
								false,
								CommonMessages.getText("filter.change.applied.message", "To revert this change, edit the session settings, activate the \"Filter Settings\" section\nand delete the filter there."),
								JOptionPane.INFORMATION_MESSAGE,
								Feature.ADD_FILTER_MESSAGE);
	}
}

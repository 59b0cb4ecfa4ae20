/*
 * Creates a filter action that adds a PROFILED rule for its pattern, labelled by the
 * "include.0.action" text with the pattern in bold. FilterAction adds the rule and refreshes the
 * view.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.filter.FilterRuleType;

public class IncludeAction extends FilterAction {

	public IncludeAction(String pattern, CallTreeContext context) {
		super(pattern, context);
	}

	@Override
	protected FilterRuleType getFilterType() {
		return FilterRuleType.PROFILED;
	}

	@Override
	protected String buildLabel(String pattern) {
		return CommonMessages.getBoldArgumentsHtml("include.0.action", pattern);
	}
}

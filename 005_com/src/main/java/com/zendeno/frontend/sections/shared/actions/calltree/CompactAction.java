/*
 * Creates a filter action that adds a COMPACT rule for its pattern, labelled by the
 * "compact.0.action" text with the pattern in bold. FilterAction adds the rule and refreshes the
 * view.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.filter.FilterRuleType;

public class CompactAction extends FilterAction {

	public CompactAction(String pattern, CallTreeContext context) {
		super(pattern, context);
	}

	@Override
	protected FilterRuleType getFilterType() {
		return FilterRuleType.COMPACT;
	}

	@Override
	protected String buildLabel(String pattern) {
		return CommonMessages.getBoldArgumentsHtml("compact.0.action", pattern);
	}
}

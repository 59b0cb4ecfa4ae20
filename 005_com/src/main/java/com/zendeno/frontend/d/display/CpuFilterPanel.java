/*
 * Specializes the view filter panel for call-tree filtering with package filters switched on. The
 * label explains comma-separated package patterns with minus-prefixed exclusions and wildcards,
 * and appends a help link. Each applied filter text is combined with the currently selected filter
 * options into a ViewFilter, which subclasses receive through applyFilterSpec.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.HelpLabel;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

public abstract class CpuFilterPanel<F extends ActiveViewHolder> extends ViewFilterPanel<F> {

	private static final String CPU_SETTINGS_KEY = "zendeno.cpu";
	protected static final String HINT_LABEL = FrontendMessages.getMessage("call.tree.view.filters.hint.label");

	protected CpuFilterPanel(F owner) {
		super(owner);
	}

	/**
	 * Called on every text application with the combined text-and-options spec built in
	 * applyFilterText.
	 */
	protected abstract void applyFilterSpec(ViewFilter filter);

	@Override
	protected boolean supportsPackageFilters() {
		return true;
	}

	@Override
	protected String getLabelText() {
		return FrontendMessages.getText("package.view.filter",
				"Enter package names separated by commas. Exclude packages by prefixing them with a minus sign."
						+ "<p>Example: <tt>com.mycorp.,-com.mycorp.excluded</tt></p>"
						+ "<p>You can use the wildcards * and ?.</p>")
				+ HelpLabel.createHelpLink(FrontendMessages.getMessage("call.tree.filters.more"), CPU_SETTINGS_KEY);
	}

	@Override
	protected final void applyFilterText(String filterText) {
		applyFilterSpec(new ViewFilter(filterText, getSelectedFilter()));
	}
}

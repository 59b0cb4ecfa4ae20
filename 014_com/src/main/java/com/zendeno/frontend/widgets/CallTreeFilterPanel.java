package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.views.ProfilerWindow;

/**
 * View filter panel for call tree views.
 */
public abstract class CallTreeFilterPanel<W extends ProfilerWindow> extends ViewFilterPanel<W> {
	/**
	 * Help topic that the help text links to.
	 */
	private static final String CPU_HELP_TOPIC = "zendeno.cpu";

	/**
	 * Creates a new {@code CallTreeFilterPanel} for the specified window.
	 * 
	 * @param target
	 *            The window to show filters for.
	 */
	protected CallTreeFilterPanel(W target) {
		super(target);
	}

	@Override
	protected boolean supportsClassFilter() {
		return true;
	}

	protected abstract void applyCallTreeFilter(ClassSelection selection);

	/**
	 * The HTML is not closed; it goes straight to ComponentGroup.
	 */
	@Override
	protected String getHelpText() {
		return "<html>Enter package names separated by commas. Exclude packages by prefixing them with a minus sign."
			+ "<p>Example: <tt>com.mycorp.,-com.mycorp.excluded</tt></p>"
			+ "<p>You can use the wildcards * and ?.</p><p>" + ComponentGroup.helpLink("call tree filters", CPU_HELP_TOPIC);
	}


	/**
	 * Final so that every call tree filter goes through ClassSelection with the current mode.
	 */
	@Override
	protected final void applyFilter(String filter) {
		applyCallTreeFilter(new ClassSelection(filter, getSelection()));
	}
}

/*
 * Call tree settings panel for comparison settings, which it fetches on demand through the given
 * supplier. It passes true to the base constructor and replaces the percentage bar help with a
 * text about difference-based bars.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.zendeno.backend.settings.comparison.ComparisonSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.monitor.settings.CallTreeSettingsPanel;

import java.util.function.Supplier;

public class PercentageBarOption extends CallTreeSettingsPanel<ComparisonSettings> {
	public PercentageBarOption(Supplier<ComparisonSettings> settingsGetter) {
		super(settingsGetter, true);
	}

	@Override
	protected String getPercentageBarHelp() {
		// The message key and the inline HTML text are both passed to getHtml.
		return FrontendMessages.getHtml("comparison.call.tree.percentage.bar", "If selected, a percentage bar will be displayed in the tree. Its length is proportional " +
				"to the difference including all descendant nodes. Depending on the sort and display type " +
				"setting, these differences are either absolute differences or percentages. " +
				"Positive differences are painted in red, while negative differences are painted in green.");
	}
}

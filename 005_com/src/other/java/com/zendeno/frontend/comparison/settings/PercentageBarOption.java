/*
 * Percentage bar checkbox used by the call stack comparison dialogs, bound through a supplier to
 * an AbstractDifferenceSettings object. It builds on SignatureOptionsPanel and overrides only the
 * description text.
 */
package com.zendeno.frontend.comparison.settings;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.SignatureOptionsPanel;
import com.zendeno.settings.view.AbstractDifferenceSettings;

import java.util.function.Supplier;

public class PercentageBarOption extends SignatureOptionsPanel<AbstractDifferenceSettings> {
    public PercentageBarOption(Supplier<AbstractDifferenceSettings> settingsFactory) {
        // The supplier and the flag go straight to SignatureOptionsPanel; this class adds no state
        // of its own.
        super(settingsFactory, true);
    }

    @Override
    protected String getDescription() {
        String description = "If selected, a percentage bar will be displayed in the tree. Its length is proportional to the difference including all " +
                "descendant nodes. Depending on the sort and display type setting, these differences are either absolute differences or percentages. " +
                "Positive differences are painted in red, while negative differences are painted in green.";
        // The inline English text is handed to getMessage together with the message key.
        return FrontendMessages.getMessage("comparison.call.tree.percentage.bar", description);
    }
}

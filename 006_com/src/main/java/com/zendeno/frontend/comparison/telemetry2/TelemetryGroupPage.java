/*
 * Wizard validator that stops the telemetry group page from being left with no group selected,
 * showing a message and focusing the selector.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class TelemetryGroupPage extends SimpleAction
{
    final TelemetryGroupStep step;

    TelemetryGroupPage(TelemetryGroupStep step, String pageID)
    {
        super(pageID);
        this.step = step;
    }

    @Override
    public boolean validate(WizardPanel2 wizardPanel)
    {
        if (!step.groupSelector.hasSelection())
        {
            setMessage("Please select a telemetry group.");
            setFocusTarget(step.groupSelector);
            return false;
        }

        return true;
    }
}

/*
 * Wizard validator that blocks leaving the measurement page until at least one measurement is
 * checked.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.gui.tree.TreeCheckItem;
import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class MeasurementPage extends SimpleAction
{
    final MeasurementStep step;

    MeasurementPage(MeasurementStep step, String name)
    {
        super(name);
        this.step = step;
    }

    @Override
    public boolean validate(WizardPanel2 wizardPanel)
    {
        // On failure the message is shown and focus moves to the measurement tree.
        if (TreeCheckItem.selectedValues(step.selectedMeasurements).isEmpty())
        {
            setMessage("Please select at least one measurement.");
            setFocusTarget(step.measurementSelector);
            return false;
        }

        return true;
    }
}

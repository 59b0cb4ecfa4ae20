/*
 * Wizard validator for the memory-type page: if the chosen memory type has its special-pool box
 * checked, a real pool must also be chosen.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class MemoryPoolPage extends SimpleAction
{
    final MemoryTypeStep step;

    MemoryPoolPage(MemoryTypeStep step, String name)
    {
        super(name);
        this.step = step;
    }

    @Override
    public boolean validate(WizardPanel2 wizardPanel)
    {
        return validatePool(MemoryType2.HEAP, step.heapPoolSelector) && validatePool(MemoryType2.NONHEAP, step.nonHeapPoolSelector);
    }

    private boolean validatePool(MemoryType2 type, MemoryPoolSelector selector)
    {
        // Passes when this type is not chosen or its selector holds a valid choice; otherwise it
        // shows a message and focuses the pool combo.
        if (!step.memoryTypeSelector.isSelected(type) || selector.hasValidSelection())
        {
            return true;
        }

        setMessage("Please select a memory pool.");
        setFocusTarget(selector.getPoolCombo());
        return false;
    }
}

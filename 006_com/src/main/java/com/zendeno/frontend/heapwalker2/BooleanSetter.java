/*
 * FlagApplier that sets a parameter panel's calculate-enabled flag to the value fixed at
 * construction, so one instance can be applied to many panels.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.inspection.parameter.ParameterPanel;

class BooleanSetter
        implements FlagApplier
{
    final RefreshHandler owner;
    final boolean enabled;

    BooleanSetter(RefreshHandler owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void apply(ParameterPanel obj) {
        obj.setCalculateEnabled(enabled);
    }
}

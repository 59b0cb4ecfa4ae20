/*
 * Callback that applies one setting to a parameter panel, as BooleanSetter does.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.frontend.inspection.parameter.ParameterPanel;

interface FlagApplier
{
    void apply(ParameterPanel panel);
}

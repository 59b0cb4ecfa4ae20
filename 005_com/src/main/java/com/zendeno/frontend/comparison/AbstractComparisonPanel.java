/*
 * Base for comparison wizard panels that start in mode 0 and never report themselves as the
 * default action.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.wizard.PendingAction;

public abstract class AbstractComparisonPanel extends PendingAction {
    protected AbstractComparisonPanel() {
        this.setMode(0);
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}

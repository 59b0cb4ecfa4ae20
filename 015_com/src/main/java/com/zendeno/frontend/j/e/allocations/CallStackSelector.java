/*
 * Call stack selector that keeps the filter handed to setStack, so ClassListTable can read it
 * through getStack. Stack filtering is always enabled, and isValidSelection answers false for
 * every frame list.
 */
package com.zendeno.frontend.j.e.allocations;

import com.zendeno.core.model.ProfileFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.gui.base.SelectorBase;

import java.util.List;

public class CallStackSelector extends SelectorBase<FrontendContext> {

    private ProfileFilter stack;

    public CallStackSelector(FrontendContext context) {
        super(context);
    }

    public ProfileFilter getStack() {
        return stack;
    }

    @Override
    protected void setStack(ProfileFilter stack) {
        this.stack = stack;
    }

    @Override
    protected boolean isValidSelection(List<String> frames) {
        return false;
    }

    @Override
    protected boolean isStackEnabled() {
        return true;
    }
}

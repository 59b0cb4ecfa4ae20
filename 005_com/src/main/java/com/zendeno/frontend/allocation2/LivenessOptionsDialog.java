/*
 * Replaces the allocation options dialog's default liveness selector with a LivenessOptions
 * instance built from the dialog's owner.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.view.options.LivenessModeSelector;

public class LivenessOptionsDialog extends AllocationOptionsDialog {


    public LivenessOptionsDialog(FrontendContext context) {
        super(context);
    }

    @Override
    protected LivenessModeSelector createMainOptions() {
        return new LivenessOptions(getOwner());
    }
}

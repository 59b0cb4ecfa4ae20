/*
 * Reuses the recording options panel as is, except that its link opens a liveness options dialog
 * built from the view's context.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;

public class AdvancedRecordingOptionsPanel extends RecordingOptionsPanel {

    public AdvancedRecordingOptionsPanel(ViewPanel<FrontendContext> display) {
        super(display);
    }

    @Override
    protected AllocationOptionsDialog createDialog() {
        return new LivenessOptionsDialog((FrontendContext) getViewPanel().getContext());
    }
}

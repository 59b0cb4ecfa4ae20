package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.ChooserAction;
import com.zendeno.frontend.views.aggregation.controls.LivenessModeSelector;

/**
 * Action with a selector for the liveness mode of the view.
 */
public class LivenessModeAction extends ChooserAction {

    public LivenessModeAction(RecordingView view) {
        // Passes null where RecordingView passes its mode action, so this selector has no action
        // of its own.
        setChooser(new LivenessModeSelector(null, view), 0);
        putValue(SHORT_DESCRIPTION, "Change the liveness mode for this view");
    }
}

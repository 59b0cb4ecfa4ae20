/*
 * Asks the user whether event recording should be turned on for one probe. On a yes answer, it
 * sets the recording flag in that probe's session configuration and applies the change to the
 * probe's view. A no answer leaves the configuration untouched.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.probes.events.EventsView;
import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.YesNo;

import java.awt.event.ActionEvent;

public class RecordEventsAction extends BaseAction {
    private EventsView probe;

    public RecordEventsAction(EventsView probe) {
        this.probe = probe;

        putValue(NAME, "Record Events");
        putValue(SHORT_DESCRIPTION, "Switch on event recording for this probe");
        putValue(SMALL_ICON, SessionSettingsAction.RECORDING_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        MainWindow w = probe.getMainWindow();
        String question = "Would you like to enable event recording for this probe?";
        YesNo result = GuiHelper.showQuestion(w.getFrame(), question, YesNo.YES, YesNo.NO, 3);
        if (result.isYes()) {
            // The probe item's key selects which per-probe configuration in the session receives
            // the flag.
            String key = probe.getProbeModel().getProbeItem().getKey();
            w.getSessionConfig().getProbeConfig(key).setEventsRecorded(true);
            // The flag is stored before applyConfigChange is called, so the change being applied
            // already includes recording.
            w.applyConfigChange(probe.getProbeView(), true);
        }
    }
}

/*
 * Request tracking toolbar action built on RecordAction, which takes the idle and active labels
 * and icons from the getters below. Unlike TriggersAction, it creates no recording request and
 * does nothing on toggle. Instead, actionPerformed shows a settings dialog, stores the chosen
 * tracking modes in the filter settings, saves the analysis cache and refreshes the session
 * connection. The recording state is kept equal to isConfigurable(): instrumentation is not
 * sampling and at least one mode is selected.
 */
package com.zendeno.frontend.actions;

import com.zendeno.core.model.DataType;
import com.zendeno.core.comm.settings.InstrumentationType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.RequestTrackingSettings;
import com.zendeno.frontend.recording.RecordAction;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.FilterSettings;
import com.sylanex.widgets.BaseFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordAction {
    private static final Icon recordIcon = GuiHelper.loadIcon("request_tracking_record_16.png");
    private static final Icon largeRecordIcon = GuiHelper.loadIcon("request_tracking_record_24.png");

    private static final Icon editIcon = GuiHelper.loadIcon("request_tracking_edit_16.png");
    private static final Icon largeEditIcon = GuiHelper.loadIcon("request_tracking_edit_24.png");

    /**
     * Created on first use and reused for every later invocation.
     */
    private RequestTrackingSettings settingsDialog;

    public RequestTrackingAction(MainWindow mainWindow) {
        super(mainWindow);
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
    }

    @Override
    protected Icon getIdleSmallIcon() {
        return recordIcon;
    }

    @Override
    protected Icon getIdleLargeIcon() {
        return largeRecordIcon;
    }

    @Override
    protected Icon getActiveSmallIcon() {
        return editIcon;
    }

    @Override
    protected Icon getActiveLargeIcon() {
        return largeEditIcon;
    }

    @Override
    protected DataType createRecordingRequest(boolean enabled) {
        // Returns null in both states, so this action produces no DataType request.
        return null;
    }

    @Override
    protected String getIdleName() {
        return "Start Request Tracking";
    }

    @Override
    protected String[] getIdleToolbarText() {
        return new String[] {"Start", "Tracking"};
    }

    @Override
    protected String getIdleTooltip() {
        return "Start request tracking";
    }

    @Override
    protected String getActiveName() {
        return "Change Request Tracking";
    }

    @Override
    protected String[] getActiveToolbarText() {
        return new String[] {"Change", "Tracking"};
    }

    @Override
    protected String getActiveTooltip() {
        return "Change request tracking";
    }

    @Override
    protected void onRecordingToggled(boolean enabled, BaseFrame container) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindow mainWindow = getContext();
        FilterSettings filterSettings = mainWindow.getFilterSettings();
        if (settingsDialog == null) {
            settingsDialog = new RequestTrackingSettings(mainWindow.getFrame());
        }
        // If the dialog reports that tracking cannot be enabled, the method stops before any
        // settings change.
        if (!settingsDialog.checkTrackingEnabled(filterSettings, mainWindow.getFrame()))
            return;

        // The dialog is preloaded with the stored modes so it opens on the current selection.
        settingsDialog.setSelectedModes(filterSettings.getTrackingModes());
        settingsDialog.setVisible(true);
        // Cancelling leaves the filter settings, the cache and the connection untouched.
        if (settingsDialog.isCanceled())
            return;

        filterSettings.setTrackingModes(settingsDialog.getSelectedModes());
        // The new modes are saved before the recording state and the connection are refreshed.
        AnalysisCache.getInstance().save();
        // Example: with instrumentation active, going from no modes to one mode makes
        // isConfigurable() true while isRecording() is still false, so RecordAction's
        // actionPerformed runs. Changing one non-empty selection to another skips it.
        if (isConfigurable() != isRecording()) {
            // configurability just changed
            super.actionPerformed(e);
        }
        // Runs after every confirmed dialog, whether or not the base action ran.
        mainWindow.getSessionController().refreshConnection();

        // Under sampling the modes are still stored; the user is only warned that they have no
        // effect yet.
        if (filterSettings.getInstrumentationType() == InstrumentationType.SAMPLING) {
            GuiHelper.showMessage(mainWindow.getFrame(),
                    "Request tracking requires instrumentation. When sampling is active, you can\n" +
                    "change request tracking settings, but they will not have any effect until\n" +
                    "you switch to instrumentation.",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Brings the recording state in line with the current settings without showing the dialog.
     */
    public void refreshEnabled() {
        setRecording(isConfigurable());
    }

    /**
     * Example: instrumentation with one selected mode gives true; sampling, or an empty mode set,
     * gives false.
     */
    private boolean isConfigurable() {
        FilterSettings filterSettings = getContext().getFilterSettings();
        return filterSettings.getInstrumentationType() != InstrumentationType.SAMPLING &&
                filterSettings.getTrackingModes().size() > 0;
    }
}

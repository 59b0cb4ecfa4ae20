/*
 * Recording toggle for the class tracker chart, built on the shared recording toggle action.
 * Starting is refused when the tracker view says it cannot start, while stopping always goes
 * through. Each state change is forwarded to the view, and no bookmark command is supplied for
 * either direction. The remaining overrides supply the record and stop icons in two sizes, plus
 * the data name and title texts the base class uses.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.ApplicationFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.memory.classtracker.ClassTrackerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClassTrackerRecordingAction extends com.zendeno.frontend.views.panels.recording.RecordingToggleAction {
    private static final Icon recordChartIcon = FrontendApplication.loadIcon("record_chart_16.png");
    private static final Icon recordChartLargeIcon = FrontendApplication.loadIcon("record_chart_24.png");
    private static final Icon stopChartIcon = FrontendApplication.loadIcon("stop_chart_16.png");
    private static final Icon stopChartLargeIcon = FrontendApplication.loadIcon("stop_chart_24.png");


    private ClassTrackerView chartOwner;

    public ClassTrackerRecordingAction(ClassTrackerView chartOwner) {
        super(chartOwner.getFrontend());
        this.chartOwner = chartOwner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the start path is gated. While recording is on, every click reaches the base
        // toggle, so recording can always be stopped.
        if (!isRecording() && !chartOwner.canStart()) {
            return;
        } 

        super.actionPerformed(e);
    }

    @Override
    protected void onRecordingChanged(boolean start, ApplicationFrame owner) {
        chartOwner.setRecording(start);
    }

    @Override
    protected BookmarkType getRecordingCommand(boolean start) {
        // null is returned for both start and stop.
        return null;
    }

    @Override
    protected Icon getStartIcon() {
        return recordChartIcon;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return recordChartLargeIcon;
    }

    @Override
    protected Icon getStopIcon() {
        return stopChartIcon;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopChartLargeIcon;
    }

    @Override
    protected String getDataName() {
        return "class tracker data";
    }

    @Override
    protected String getTitle() {
        return "Classes";
    }
}

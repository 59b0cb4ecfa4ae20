/*
 * Start/stop recording action for method statistics. AbstractRecordAction gets the view's session
 * frame, and this class supplies the bookmark type, the idle and recording icon pairs and the
 * names. It also passes each recording change on to the view so the view can show it.
 */
package com.zendeno.frontend.i.b.c.actions;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.methodstats.MethodStatisticsView;

import javax.swing.Icon;

public class MethodStatisticsAction extends AbstractRecordAction {

    private static final Icon START_16 = FrontendUtil.loadImage("method_statistics_start_16.png");
    private static final Icon START_24 = FrontendUtil.loadImage("method_statistics_start_24.png");
    private static final Icon STOP_16 = FrontendUtil.loadImage("method_statistics_stop_16.png");
    private static final Icon STOP_24 = FrontendUtil.loadImage("method_statistics_stop_24.png");

    private MethodStatisticsView traceView;

    public MethodStatisticsAction(MethodStatisticsView traceView) {
        // The view's session is cast to FrontendFrame, so this action works only with views hosted
        // in that frame type.
        super((FrontendFrame) traceView.getSession());
        this.traceView = traceView;
        // initState runs only after traceView is assigned, so any superclass setup that calls back
        // into onRecordingChanged already finds the view set.
        initState();
    }

    @Override
    protected void onRecordingChanged(boolean recording, AppFrame frame) {
        traceView.setRecording(recording);
    }

    @Override
    protected BookmarkType createCommand(boolean recording) {
        // When recording the action emits METHOD_STATS_START, and otherwise it emits
        // METHOD_STATS_STOP.
        return recording ? BookmarkType.METHOD_STATS_START : BookmarkType.METHOD_STATS_STOP;
    }

    @Override
    protected Icon getSmallIcon() {
        return START_16;
    }

    @Override
    protected Icon getLargeIcon() {
        return START_24;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        // While recording, the icons switch to the stop images, so the button offers the opposite
        // operation.
        return STOP_16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return STOP_24;
    }

    @Override
    public String getLabel() {
        return "methodStatistics";
    }

    @Override
    protected String getItemName() {
        return "method statistics";
    }

    @Override
    protected String getToolbarItemName() {
        return "Statistics";
    }
}

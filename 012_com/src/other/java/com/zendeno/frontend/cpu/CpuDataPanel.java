/*
 * Data panel that starts and stops CPU recording for a LiveView host. It supplies the icons, title
 * and bookmark type that the base panel uses for its record and stop controls.
 */
package com.zendeno.frontend.cpu;

import com.zendeno.frontend.FrontendUtil;
import com.common.gui.widgets.ParentFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.ui.LiveView;
import com.zendeno.frontend.ui.base.detail.AbstractDataPanel;

import javax.swing.Icon;

public class CpuDataPanel extends AbstractDataPanel {
    /**
     * Icons load once per class and are shared by every panel.
     */
    private static final Icon recordCpuSmallIcon = FrontendUtil.loadImage("record_cpu_16.png");
    private static final Icon recordCpuLargeIcon = FrontendUtil.loadImage("record_cpu_24.png");
    private static final Icon stopCpuSmallIcon = FrontendUtil.loadImage("stop_cpu_16.png");
    private static final Icon stopCpuLargeIcon = FrontendUtil.loadImage("stop_cpu_24.png");

    private LiveView host;

    public CpuDataPanel(LiveView host) {
        super(host.getContext());
        this.host = host;
    }

    /**
     * When start is true, the host is unpaused and the menu bar is told recording is on; when
     * false, the host is paused and recording is reported off. The frame argument is not used.
     */
    @Override
    protected void applyRecording(boolean start, ParentFrame frame) {
        host.setPaused(!start);
        host.getContext().getMenuBarHolder().setRecordingState(start);
    }

    /**
     * Returns CPU_START when recording begins and CPU_STOP when it ends.
     */
    @Override
    protected BookmarkType getMode(boolean start) {
        return start ? BookmarkType.CPU_START : BookmarkType.CPU_STOP;
    }

    @Override
    protected Icon getRecordSmallIcon() {
        return recordCpuSmallIcon;
    }

    @Override
    protected Icon getRecordLargeIcon() {
        return recordCpuLargeIcon;
    }

    @Override
    protected Icon getStopSmallIcon() {
        return stopCpuSmallIcon;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopCpuLargeIcon;
    }

    @Override
    protected String getTitle() {
        return "CPU data";
    }
}

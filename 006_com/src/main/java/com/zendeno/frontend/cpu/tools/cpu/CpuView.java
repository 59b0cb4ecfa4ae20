/*
 * Record action that toggles recording of CPU data. The base class is given four icons, record and
 * stop in 16 and 24 pixels, plus names for menus and the toolbar. createCommand turns the wanted
 * state into a start or stop bookmark type, and onRecordingChanged passes the new state on to the
 * session control.
 */
package com.zendeno.frontend.cpu.tools.cpu;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;

import javax.swing.Icon;

public class CpuView extends AbstractRecordAction {

    private static final Icon CPU_ICON = FrontendUtil.loadImage("cpu_16.png");
    private static final Icon RECORD_ICON = FrontendUtil.loadImage("record_cpu_16.png");
    private static final Icon RECORD_LARGE_ICON = FrontendUtil.loadImage("record_cpu_24.png");
    private static final Icon STOP_ICON = FrontendUtil.loadImage("stop_cpu_16.png");
    private static final Icon STOP_LARGE_ICON = FrontendUtil.loadImage("stop_cpu_24.png");

    public CpuView(FrontendFrame owner) {
        super(owner);
        putValue("commonIcon", CPU_ICON);
        // commonIcon is put before initState runs, so the value is already present during
        // initialization.
        initState();

    }
    @Override
    public String getLabel() {
        return "cpu";
    }

    @Override
    protected void onRecordingChanged(boolean recording, AppFrame frame) {
        // The frame argument is unused; only the flag reaches the session control.
        getOwner().getSessionControl().setCpuRecording(recording);
    }

    @Override
    protected BookmarkType createCommand(boolean record) {
        return record ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
    }

    @Override
    protected Icon getSmallIcon() {
        return RECORD_ICON;
    }

    @Override
    protected Icon getLargeIcon() {
        return RECORD_LARGE_ICON;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return STOP_ICON;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return STOP_LARGE_ICON;
    }

    @Override
    protected String getItemName() {
        return "CPU data";
    }

    @Override
    protected String getToolbarItemName() {
        return "CPU";
    }
}

/*
 * A toolbar toggle that starts and stops CPU data recording for a session. Toggling passes the new
 * state to the session controller, and createCommand maps that state to the start or stop bookmark
 * type. The icon getters give record icons for the off state and stop icons when selected, each in
 * a small and a large size.
 */
package com.zendeno.frontend.views.cpu;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import javax.swing.Icon;

public class CpuAction extends RecordAction
{
    private static final Icon cpuIcon = IconLoader.getIcon("cpu_16.png");
    private static final Icon recordIcon16 = IconLoader.getIcon("record_cpu_16.png");
    private static final Icon recordIcon24 = IconLoader.getIcon("record_cpu_24.png");
    private static final Icon stopIcon16 = IconLoader.getIcon("stop_cpu_16.png");
    private static final Icon stopIcon24 = IconLoader.getIcon("stop_cpu_24.png");

    public CpuAction(SessionFrame session) {
        super(session);
        // Stored before configure() so that it is already present when the action is configured.
        putValue("commonIcon", cpuIcon);
        configure();
    }

    @Override
    public String getTitle() {
        return "cpu";
    }

    @Override
    protected void onToggled(boolean state, CascadingFrame frame) {
        getSession().getController().recordCpuData(state);
    }

    @Override
    protected BookmarkType createCommand(boolean state) {
        return state ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
    }

    @Override
    protected Icon getSmallIcon() {
        return recordIcon16;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordIcon24;
    }

    @Override
    protected Icon getSelectedSmallIcon() {
        return stopIcon16;
    }

    @Override
    protected Icon getSelectedLargeIcon() {
        return stopIcon24;
    }

    @Override
    protected String getOffName() {
        return "CPU data";
    }

    @Override
    protected String getOnName() {
        return "CPU";
    }
}

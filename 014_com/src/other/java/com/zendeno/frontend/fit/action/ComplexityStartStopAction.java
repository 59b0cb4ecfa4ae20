/*
 * Record toggle that starts and stops complexity recording for a CpuView. When toggled, it passes
 * the new state to the view's complexity view, and createCommand maps that state to the start or
 * stop bookmark type. The start icons show while the toggle is off and the stop icons while it is
 * selected; the title and the on and off names label the action.
 */
package com.zendeno.frontend.fit.action;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import javax.swing.Icon;

public class ComplexityStartStopAction extends RecordAction {
    private static final Icon startSmallIcon = IconLoader.loadIcon("method_statistics_start_16.png");
    private static final Icon startLargeIcon = IconLoader.loadIcon("method_statistics_start_24.png");
    private static final Icon stopSmallIcon = IconLoader.loadIcon("method_statistics_stop_16.png");
    private static final Icon stopLargeIcon = IconLoader.loadIcon("method_statistics_stop_24.png");

    private CpuView view;

    public ComplexityStartStopAction(CpuView view) {
        // The view must be non-null, because its session frame is read before the field is set.
        super(view.getSessionFrame());
        this.view = view;
        // Runs after view is assigned, so any override it reaches can use the view.
        initialize();
    }

    @Override
    protected void onToggled(boolean isOn, CascadingFrame frame) {
        view.complexityView().setSessionRecording(isOn);
    }

    @Override
    protected BookmarkType createCommand(boolean isOn) {
        return isOn ? BookmarkType.COMPLEXITY_START : BookmarkType.COMPLEXITY_STOP;
    }

    @Override
    protected Icon getButtonSize() {
        // Supplies the small icon shown while the toggle is off.
        return startSmallIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return startLargeIcon;
    }

    @Override
    protected Icon getSelectedSmallIcon() {
        return stopSmallIcon;
    }

    @Override
    protected Icon getSelectedLargeIcon() {
        return stopLargeIcon;
    }

    @Override
    public String getTitle() {
        return "complexity";
    }

    @Override
    protected String getOffName() {
        return "complexity analysis";
    }

    @Override
    protected String getOnName() {
        return "Complexity";
    }
}

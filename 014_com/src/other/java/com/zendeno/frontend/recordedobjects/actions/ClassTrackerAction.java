/*
 * Toggles class tracker recording for a ClassTrackerView. Starting first asks the view's
 * startRecording, and each toggled state is forwarded to the view's enableRecording. The
 * RecordAction base gets its icons, title and state texts from the overrides here, but no bookmark
 * type is supplied for either direction.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.classtracker.ClassTrackerView;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClassTrackerAction extends RecordAction {
    private static final Icon RECORD_CHART_16_ICON = IconLoader.load("record_chart_16.png");
    private static final Icon RECORD_CHART_24_ICON = IconLoader.load("record_chart_24.png");
    private static final Icon STOP_CHART_16_ICON = IconLoader.load("stop_chart_16.png");
    private static final Icon STOP_CHART_24_ICON = IconLoader.load("stop_chart_24.png");

    private ClassTrackerView owner;

    public ClassTrackerAction(ClassTrackerView owner) {
        super((SessionFrame) owner.getSessionFrame());

        this.owner = owner;
        initToggleState();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // starting needs the view's consent, stopping does not
        if (!isRecording() && !owner.startRecording())
            return;

        // Reached when stopping, or when the view agreed to start; a false from startRecording
        // returns early and leaves the toggle unchanged.
        super.actionPerformed(event);
    }

    @Override
    protected void onToggled(boolean enabled, CascadingFrame parent) {
        // The view, not the session controller, receives the on or off state.
        owner.enableRecording(enabled);
    }

    @Override
    protected BookmarkType createCommand(boolean enable) {
        // Both start and stop return null, so this toggle produces no bookmark type.
        return null;
    }

    @Override
    protected Icon getButtonSize() {
        return RECORD_CHART_16_ICON;
    }

    @Override
    protected Icon getLargeIcon() {
        return RECORD_CHART_24_ICON;
    }

    @Override
    protected Icon getSelectedSmallIcon() {
        return STOP_CHART_16_ICON;
    }

    @Override
    protected Icon getSelectedLargeIcon() {
        return STOP_CHART_24_ICON;
    }

    @Override
    public String getTitle() {
        return "classTracker";
    }

    @Override
    protected String applyOffState() {
        return "class tracker data";
    }

    @Override
    protected String applyOnState() {
        return "Classes";
    }
}

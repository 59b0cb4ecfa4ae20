/*
 * Toggles allocation recording for a session. Each switch sets the controller's alloc-recording
 * flag, and the RecordAction base gets its start and stop bookmark types, icons and state texts
 * from the overrides here. When recording is switched on while the details panel reports a cpu
 * feature, a warning appears in the status bar. That warning is shown once, and can appear again
 * only after clearRecordedFlag has run.
 */
package com.zendeno.frontend.recordedobjects.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.HtmlUtil;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.StatusBarPanel;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import javax.swing.Icon;

public class AllocationRecordingAction extends RecordAction {
    private static final Icon MEMORY_ICON = IconLoader.load("memory_16.png");
    private static final Icon RECORD_MEMORY_16_ICON = IconLoader.load("record_memory_16.png");
    private static final Icon RECORD_MEMORY_24_ICON = IconLoader.load("record_memory_24.png");
    private static final Icon STOP_MEMORY_16_ICON = IconLoader.load("stop_memory_16.png");
    private static final Icon STOP_MEMORY_24_ICON = IconLoader.load("stop_memory_24.png");

    /**
     * Set after the warning is shown and reset only in clearRecordedFlag, so switching on and off
     * repeatedly within one recording shows the message at most once.
     */
    private boolean warned = false;
    
    public AllocationRecordingAction(SessionFrame frame) {
        super(frame);
        putValue("commonIcon", MEMORY_ICON);
        initToggleState();
    }

    @Override
    public String getTitle() {
        return "alloc";
    }

    @Override
    protected void onToggled(boolean enabled, CascadingFrame frame) {
        // The controller flag is set on every toggle, before the warning check and regardless of
        // its outcome.
        getSessionFrame().getController().setRecordAlloc(enabled);
        // warn once per recording when CPU recording runs at the same time
        if (enabled && !warned && getSessionFrame().getDetailsPanel().hasFeature("cpu")) {
            getSessionFrame().getStatusPanel().showMessage(HtmlUtil.htmlDivWrap(400, "<b>Discouraged combination of CPU and allocation recording</b>"
                        + "<br><br>CPU recording is heavily distorted when allocation recording is active. Only use this combination for "
                        + "debugging purposes and not to investigate performance problems."),
                    StatusBarPanel.WARNING_ICON, 10000);
            warned = true;
        }
    }

    @Override
    protected BookmarkType createCommand(boolean start) {
        // true maps to the start bookmark and false to the stop bookmark.
        return start ? BookmarkType.RECORD_MEMORY_START : BookmarkType.RECORD_MEMORY_STOP;
    }

    @Override
    public void clearRecordedFlag() {
        super.clearRecordedFlag();
        // Resetting the flag here lets the next recording show the warning again.
        warned = false;
    }  

    /**
     * Returns the small record icon for the unselected state; the selected state uses the stop
     * icons below.
     */
    @Override
    protected Icon getButtonSize() {
        return RECORD_MEMORY_16_ICON;
    }

    @Override
    protected Icon getLargeIcon() {
        return RECORD_MEMORY_24_ICON;
    }

    @Override
    protected Icon getSelectedSmallIcon() {
        return STOP_MEMORY_16_ICON;
    }

    @Override
    protected Icon getSelectedLargeIcon() {
        return STOP_MEMORY_24_ICON;
    }

    @Override
    protected String applyOffState() {
        return "allocation call stack data";
    }

    @Override
    protected String applyOnState() {
        return "Memory";
    }
}

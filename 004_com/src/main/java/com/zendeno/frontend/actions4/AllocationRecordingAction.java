/*
 * Toggles allocation recording in the profiling session as a two-state action built on
 * CommonNameAction. Each toggle passes the new state to the session, and the bookmark type it
 * builds is either a memory recording start or a memory recording stop. Switching allocation
 * recording on while CPU recording runs shows a warning notification once, until clearRecorded
 * resets the flag. The remaining overrides supply the texts and icons for the off and on states.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.Notifications;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import javax.swing.Icon;

public class AllocationRecordingAction extends CommonNameAction
{
    private static final Icon memoryIcon=FrontendUtil.loadImage("memory_16.png");
    private static final Icon recordIcon=FrontendUtil.loadImage("record_memory_16.png");
    private static final Icon recordLargeIcon=FrontendUtil.loadImage("record_memory_24.png");
    private static final Icon stopIcon=FrontendUtil.loadImage("stop_memory_16.png");
    private static final Icon stopLargeIcon=FrontendUtil.loadImage("stop_memory_24.png");

    /**
     * Set once the CPU-plus-allocation warning has been shown, so it appears at most once;
     * clearRecorded clears it again.
     */
    private boolean warningShown=false;

    public AllocationRecordingAction(MainWindow frame)
    {
        super(frame);
        putValue("commonIcon",memoryIcon);
        initialize();
    }

    @Override
    public String getCommonName()
    {
        return "alloc";
    }

    @Override
    protected void onToggled(boolean enabled,BaseFrame receiver)
    {
        // The session is updated before the warning check, so the recording state changes whether
        // or not the warning is shown.
        getSession().getProfilingSession().setAllocationRecording(enabled);
        // Warns only when switching on, only while "cpu" recording is active, and only if no
        // warning has been shown yet; switching off, or recording allocations alone, shows
        // nothing.
        if (enabled && !warningShown && getSession().getRecordingState().isRecording("cpu")) {
            getSession().getNotifier().
                showNotification(GuiUtils.wrapInDiv(400,FrontendMessages.getHtml("cpu.and.allocation.recording.warning",
                    "<b>Discouraged combination of CPU and allocation recording</b><br/><br/>"+
                    "CPU recording is distorted significantly when allocation recording is active. Only use this combination for "+
                    "debugging purposes and not to investigate performance problems.")),Notifications.warning,10000);
            warningShown=true;
        }
    }

    @Override
    protected BookmarkType buildRequest(boolean enabled)
    {
        return enabled?BookmarkType.RECORD_MEMORY_START:BookmarkType.RECORD_MEMORY_STOP;
    }

    @Override
    public void clearRecorded()
    {
        super.clearRecorded();
        // Resetting the flag means the next switch-on during CPU recording warns again once the
        // recorded data has been cleared.
        warningShown=false;
    }

    @Override
    protected Icon getOffIcon()
    {
        // In the off state the icon shows the record action the button would start; the on-state
        // icons show stop instead.
        return recordIcon;
    }

    @Override
    protected Icon getOffLargeIcon()
    {
        return recordLargeIcon;
    }

    @Override
    protected Icon getOnIcon()
    {
        return stopIcon;
    }

    @Override
    protected Icon getOnLargeIcon()
    {
        return stopLargeIcon;
    }

    @Override
    protected String showOffState()
    {
        return FrontendMessages.getMessage("record.memory.label");
    }

    @Override
    public String getOffName()
    {
        return FrontendMessages.getMessage("record.memory.action");
    }

    @Override
    protected String getOffToolbarText()
    {
        return FrontendMessages.getMessage("record.memory.toolbar");
    }

    @Override
    protected String getOffDescription()
    {
        return FrontendMessages.getMessage("record.memory.description");
    }

    @Override
    public String getOnName()
    {
        return FrontendMessages.getMessage("stop.memory.action");
    }

    @Override
    protected String getOnToolbarText()
    {
        return FrontendMessages.getMessage("stop.memory.toolbar");
    }

    @Override
    protected String getOnDescription()
    {
        return FrontendMessages.getMessage("stop.memory.description");
    }
}

/*
 * Toggles recording in a class tracker view through CommonNameAction. A user toggle is dropped
 * when it would start recording while the view has no data; any other toggle reaches the view
 * through setRecording. No bookmark request is tied to this toggle, and the remaining overrides
 * give the texts and icons for each state.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.memory.classtracker.ContentElement;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClassTrackerRecordAction extends CommonNameAction
{
    private static final Icon recordIcon=FrontendUtil.loadImage("record_chart_16.png");
    private static final Icon recordLargeIcon=FrontendUtil.loadImage("record_chart_24.png");
    private static final Icon stopIcon=FrontendUtil.loadImage("stop_chart_16.png");
    private static final Icon stopLargeIcon=FrontendUtil.loadImage("stop_chart_24.png");

    /**
     * The view whose data decides whether recording may start, and whose recording flag follows
     * every toggle.
     */
    private ContentElement classView;

    public ClassTrackerRecordAction(ContentElement classView)
    {
        // The main window is taken from the view and cast to MainWindow, so the view must return
        // one.
        super((MainWindow)classView.getMainWindow());
        // Assigned before initialize(), so the view is already set for any overridden method that
        // initialization reaches.
        this.classView=classView;
        initialize();
    }

    @Override
    public String getCommonName()
    {
        return "classTracker";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only starting is blocked; when recording is already on, the click passes through even if
        // the view has no data.
        if (!isRecording() && !classView.hasData()) {
            return;  // trying to enable, but we have no data
        }
        super.actionPerformed(e);
    }

    @Override
    protected void onToggled(boolean enabled, BaseFrame receiver)
    {
        // Forwards the new state unchanged; this class keeps no recording flag of its own.
        classView.setRecording(enabled);
    }

    @Override
    protected BookmarkType buildRequest(boolean enabled)
    {
        return null;  // we don't have a request in this case
    }

    @Override
    protected Icon getOffIcon()
    {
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
        return FrontendMessages.getMessage("record.classes.label");
    }

    @Override
    public String getOffName()
    {
        return FrontendMessages.getMessage("record.classes.action");
    }

    @Override
    protected String getOffToolbarText()
    {
        return FrontendMessages.getMessage("record.classes.toolbar");
    }

    @Override
    protected String getOffDescription()
    {
        return FrontendMessages.getMessage("record.classes.description");
    }

    @Override
    public String getOnName()
    {
        return FrontendMessages.getMessage("stop.classes.action");
    }

    @Override
    protected String getOnToolbarText()
    {
        return FrontendMessages.getMessage("stop.classes.toolbar");
    }

    @Override
    protected String getOnDescription()
    {
        return FrontendMessages.getMessage("stop.classes.description");
    }
}

/*
 * Action that switches monitor recording on and off in the session. applyState passes the frozen
 * flag straight to setMonitorsRecording, and getRecordType picks the matching start or stop
 * bookmark type. Every other override only supplies start and stop icons in two sizes and
 * localized texts for the start and stop states.
 */
package com.zendeno.frontend.monitor.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;

import javax.swing.Icon;

public class RecordMonitorsAction extends CommonNameAction
{
    /**
     * All icons are loaded once into static fields and shared by every instance.
     */
    private static final Icon MONITORS_ICON = FrontendUtil.loadImage( "monitors_16.png" );
    private static final Icon START_ICON_16 = FrontendUtil.loadImage( "monitors_start_16.png" );
    private static final Icon START_ICON_24 = FrontendUtil.loadImage( "monitors_start_24.png" );
    private static final Icon STOP_ICON_16 = FrontendUtil.loadImage( "monitors_stop_16.png" );
    private static final Icon STOP_ICON_24 = FrontendUtil.loadImage( "monitors_stop_24.png" );

    public RecordMonitorsAction( MainWindow mainWindow )
    {
        super( mainWindow );
        // The common icon is stored before initialize(), which is the constructor's last step.
        putValue( "commonIcon", MONITORS_ICON );
        initialize();
    }

    @Override
    public String getId()
    {
        // This id is the string "monitors", which is independent of the localized labels.
        return "monitors";
    }

    @Override
    protected void applyState( boolean frozen, BaseFrame frame )
    {
        // The flag is passed unchanged, so frozen true enables monitor recording, consistent with
        // getRecordType returning the start bookmark for true.
        getMainWindow().getSession().setMonitorsRecording( frozen );
    }

    @Override
    protected BookmarkType getRecordType( boolean frozen )
    {
        // For example, true gives RECORD_MONITORS_START and false gives RECORD_MONITORS_STOP.
        return frozen ? BookmarkType.RECORD_MONITORS_START : BookmarkType.RECORD_MONITORS_STOP;
    }

    @Override
    protected Icon getStartIcon()
    {
        return START_ICON_16;
    }

    @Override
    protected Icon getLargeStartIcon()
    {
        return START_ICON_24;
    }

    @Override
    protected Icon getStopIcon()
    {
        return STOP_ICON_16;
    }

    @Override
    protected Icon getLargeStopIcon()
    {
        return STOP_ICON_24;
    }

    @Override
    protected String getLabelText()
    {
        return FrontendMessages.getMessage( "record.monitors.label" );
    }

    @Override
    public String getActionName()
    {
        return FrontendMessages.getMessage( "record.monitors.action" );
    }

    @Override
    protected String getToolbarText()
    {
        return FrontendMessages.getMessage( "record.monitors.toolbar" );
    }

    @Override
    protected String getDescription()
    {
        return FrontendMessages.getMessage( "record.monitors.description" );
    }

    @Override
    public String getStopActionName()
    {
        // The stop texts come from their own message keys, separate from the record keys used for
        // the start state.
        return FrontendMessages.getMessage( "stop.monitors.action" );
    }

    @Override
    protected String getStopToolbarText()
    {
        return FrontendMessages.getMessage( "stop.monitors.toolbar" );
    }

    @Override
    protected String getStopDescription()
    {
        return FrontendMessages.getMessage( "stop.monitors.description" );
    }
}

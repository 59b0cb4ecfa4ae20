/*
 * A button action that, when fired, asks the statistics view given at construction to open its
 * selected item. It takes its name, description, toolbar text and both icons from the message and
 * icon resources. It starts disabled and never enables itself.
 */
package com.zendeno.frontend.monitorusage.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitor.usage.UsageStatisticsView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Show in monitor history action
 */
public
class ShowInMonitorHistoryAction extends ButtonSpec
{
/*- Static section ------------------------------------------------------------------------------*/
    private static final Icon smallIcon= Resources.getIcon("monitor_history_16.png");
    private static final Icon largeIcon= Resources.getIcon("monitor_history_24.png");

/*- Member variables ----------------------------------------------------------------------------*/
    private UsageStatisticsView monitorsView;

/*- Public methods ------------------------------------------------------------------------------*/
    public ShowInMonitorHistoryAction(UsageStatisticsView monitorsView)
    {
        super();
        this.monitorsView= monitorsView;

        setActionName(MonitorMessages.getMessage("show.in.monitor.history.view.action"));
        putValue(SHORT_DESCRIPTION, MonitorMessages.getMessage("show.in.monitor.history.view.description"));
        putValue(SMALL_ICON, smallIcon);
        // The large icon is stored under the plain "largeIcon" key, since it has no
        // SMALL_ICON-style constant here.
        putValue("largeIcon", largeIcon);

        setToolbarText(MonitorMessages.getMessage("show.in.monitor.history.view.toolbar"));
        // Starts disabled; enabling is left to code outside this class.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // No check for a selection is made here; the view handles it.
        monitorsView.openSelectedItem();
    }
}

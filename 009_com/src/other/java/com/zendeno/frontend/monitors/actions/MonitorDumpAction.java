/*
 * Toolbar and menu action that triggers a monitor dump by calling dumpMonitors(true) on the events
 * tab passed to it. The constructor sets a localized name, tooltip and toolbar text, small and
 * large icons, and a Ctrl+Alt+T accelerator. The action starts disabled.
 */
package com.zendeno.frontend.monitors.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.monitors.MonitorMessages;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class MonitorDumpAction extends ButtonSpec {
    /**
     * Public, and also embedded by MonitorDumpPanel in its help text.
     */
    public static final Icon ICON =
        Resources.getIcon("monitor_dump_16.png");
    private static final Icon LARGE_ICON =
        Resources.getIcon("monitor_dump_24.png");
    public static final KeyStroke ACCELERATOR =
        KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK + 
            InputEvent.ALT_DOWN_MASK);

    private EventsTab monitorController;
    
    public MonitorDumpAction(EventsTab monitorController) {
        this.monitorController = monitorController;

        setActionName(MonitorMessages.getMessage("monitor.dump.action"));
        putValue(SHORT_DESCRIPTION, MonitorMessages.getMessage("monitor.dump.description"));
        putValue(SMALL_ICON, ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(ACCELERATOR_KEY, ACCELERATOR);
        setToolbarText(MonitorMessages.getMessage("monitor.dump.toolbar"));

        // Starts disabled. Nothing in this class enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        monitorController.dumpMonitors(true);
    }
}

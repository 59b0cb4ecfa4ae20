/*
 * Toolbar action that dumps monitors on demand. It carries the 16 and 24 pixel icons, its texts
 * and the Ctrl+Alt+T accelerator, and when invoked asks the monitors section to refresh with true.
 * It is created disabled, so it has no effect from the UI until something enables it.
 */
package com.zendeno.frontend.monitors.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.monitors.MonitorMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class MonitorDumpAction extends ToolbarAction {
    /**
     * Public so other code can show the same icon, as the dump panel does in its help text.
     */
    public static final Icon SMALL_ICON = DialogUtil.loadIcon("monitor_dump_16.png");
    private static final Icon LARGE_ICON = DialogUtil.loadIcon("monitor_dump_24.png");

    public static final KeyStroke ACCELERATOR_KEY = 
    		KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
    
    private MonitorsSection monitors;

    public MonitorDumpAction(MonitorsSection monitors) {
        super();
        this.monitors = monitors;
        setActionName(MonitorMessages.getMessage("monitor.dump.action"));
        putValue(Action.SHORT_DESCRIPTION,
            MonitorMessages.getMessage("monitor.dump.description"));
        putValue(Action.SMALL_ICON, SMALL_ICON);
        // The large icon is stored under a plain string key, next to the standard small icon.
        putValue("largeIcon", LARGE_ICON);
        putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
        setToolbarText(MonitorMessages.getMessage("monitor.dump.toolbar"));
        // Starts disabled regardless of session state.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        monitors.refreshMonitors(true);
    }
}

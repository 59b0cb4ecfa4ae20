/*
 * Toolbar action that opens the telemetry configuration dialog and applies its result. The dialog
 * is built on first use and kept for later openings. After the dialog is confirmed, scripts are
 * compiled and both configurations are saved, unless the session state is locked. The frame
 * refresh and the change notification run in either case.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.SessionUtils;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.sections.telemetry.view2.TelemetryConfigDialog;
import com.zendeno.config.ConfigManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ConfigureTelemetriesAction extends ToolbarAction
{
    private final Icon smallIcon = DialogUtil.loadIcon("configure_16.png");
    private final Icon largeIcon = DialogUtil.loadIcon("configure_24.png");
    private ViewHost frame;
    /**
     * Created lazily in openConfigDialog and reused for every later opening.
     */
    private TelemetryConfigDialog configDialog;

    public ConfigureTelemetriesAction(ViewHost frame)
    {
        this.frame = frame;
        setActionName(TelemetryMessages.getString("configure.telemetries.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("configure.telemetries.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(TelemetryMessages.getString("configure.telemetries.toolbar"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        openConfigDialog();
    }

    public void openConfigDialog()
    {
        if (configDialog == null) {
            configDialog = new TelemetryConfigDialog(frame.getContext(), frame);
        }
        configDialog.display(true);
        // Cancelling leaves everything untouched: there is no compile, save, refresh or
        // notification.
        if (configDialog.isCancelled()) {
            return;
        }
        FrontendContext context = frame.getContext();
        // Example: with a locked state, a confirmed dialog skips the compile and the saves but
        // still refreshes the frame and notifies listeners.
        if (!context.getState().isLocked()) {
            new ScriptCompileChecker(context.getOwnerWindow()).compileScripts(context.getSessionConf());
            ConfigManager.getInstance().saveAsync();
            SessionUtils.save(context.getSessionConf());
        }
        frame.refresh();
        // The notification is sent after the frame has been refreshed.
        context.getState().notifyChanged();
    }
}

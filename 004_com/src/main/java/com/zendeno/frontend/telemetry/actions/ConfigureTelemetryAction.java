/*
 * Toolbar action that opens the custom telemetries dialog and, if the user confirms, persists and
 * applies the result. The dialog is built on first use and reused afterwards. After a confirmed
 * edit, the session configuration is written, the global configuration is saved, the settings are
 * applied and the telemetry tree is rebuilt, in that order.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.SessionSettings;
import com.zendeno.frontend.settings.session.update.SessionConfigWriter;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.telemetry2.ConfigureTelemetriesDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ConfigureTelemetryAction extends ToolbarAction {

    private final Icon configureSmallIcon = FrontendUtil.loadImage("configure_16.png");
    private final Icon configureLargeIcon = FrontendUtil.loadImage("configure_24.png");

    private TelemetriesView owner;
    /**
     * Created lazily in openConfiguration and kept, so later openings reuse the same dialog
     * instance.
     */
    private ConfigureTelemetriesDialog configDialog;

    public ConfigureTelemetryAction(TelemetriesView owner) {
        this.owner = owner;
        putValue(Action.NAME, FrontendMessages.getMessage("configure.custom.telemetries.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("configure.custom.telemetries.description"));
        putValue(Action.SMALL_ICON, configureSmallIcon);
        putValue("largeIcon", configureLargeIcon);
        setToolbarText(FrontendMessages.getMessage("configure.custom.telemetries.toolbar"));
        // Starts disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        openConfiguration();
    }

    public void openConfiguration() {
        if (configDialog == null) {
            configDialog = new ConfigureTelemetriesDialog(owner.getMainWindow(), owner);
        }

        configDialog.showDialog(true);
        // A canceled dialog leaves both the configuration and the tree untouched.
        if (!configDialog.isCanceled()) {
            MainWindow mainWindow = owner.getMainWindow();
            new SessionConfigWriter(mainWindow.getSessionManager()).write(mainWindow.getSessionConf());
            ConfigManager.getInstance().saveConfig();
            SessionSettings.apply(mainWindow.getSessionConf());
            // Runs last, so the tree is rebuilt only after the new settings have been applied.
            owner.rebuildTree();
        }
    }
}

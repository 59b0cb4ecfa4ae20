/*
 * Menu action that creates a script telemetry through a dialog, then adds it through addTelemetry.
 * The dialog is built once in the constructor and reused. The class also overrides the
 * getGroupSize hook to write the session configuration through SessionConfigWriter.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.session.update.SessionConfigWriter;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.telemetry2.TelemetryNames;
import com.zendeno.frontend.telemetry2.TelemetryScriptDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddScriptTelemetryAction extends TelemetryAction {

    private TelemetryScriptDialog helper;

    public AddScriptTelemetryAction(TelemetriesView owner) {
        super(owner);
        putValue(Action.NAME, FrontendMessages.getMessage("add.script.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.script.telemetry.description"));
        putValue(Action.SMALL_ICON, FrontendUi.blankIcon);
        helper = TelemetryScriptDialog.createDialog(owner.getMainWindow(), owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Passes TelemetryNames.ACCEPT_ALL and null; addTelemetry ignores a null result.
        addTelemetry(helper.createTelemetry(TelemetryNames.ACCEPT_ALL, null));
    }

    /**
     * Runs after the new group is appended and before ConfigManager saves, so the written session
     * configuration already contains the group.
     */
    @Override
    protected void getGroupSize() {
        MainWindow mainWindow = getOwner().getMainWindow();
        new SessionConfigWriter(mainWindow.getSessionManager()).write(mainWindow.getSessionConf());
    }
}

/*
 * Menu action that opens a script telemetry editor and adds the returned definition through the
 * shared addTelemetry path. The editor is created once in the constructor and reused on every
 * invocation. After each telemetry is added, the getButtonSize override compiles the session's
 * scripts.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompileChecker;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.telemetry3.ScriptTelemetryEditor;
import com.zendeno.frontend.telemetry3.TelemetryStore;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AddScriptTelemetryAction extends BaseTelemetryAction {

    private ScriptTelemetryEditor scriptEditor;

    public AddScriptTelemetryAction(TelemetriesView frontend) {
        super(frontend);
        putValue(AbstractAction.NAME, "Add Script Telemetry");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Add a telemetry that tracks the return value of a script snippet");
        putValue(AbstractAction.SMALL_ICON, IconLoader.telemetryIcon);
        scriptEditor = ScriptTelemetryEditor.create(frontend.getSessionFrame(), frontend);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // addTelemetry drops a null result from edit.
        addTelemetry(scriptEditor.edit(TelemetryStore.DEFAULT, null));
    }

    @Override
    protected void getButtonSize() {
        // Runs once the new config is already in the session's telemetry list, so the check covers
        // it too.
        SessionFrame frame = getFrontend().getSessionFrame();
        new ScriptCompileChecker(frame.getFrame()).check(frame.getSessionConf());
    }

}

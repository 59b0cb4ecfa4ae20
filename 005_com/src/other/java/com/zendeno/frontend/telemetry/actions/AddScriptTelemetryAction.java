/*
 * Action that adds a script telemetry line built by a ScriptTelemetryFactory, then compiles the
 * session's scripts before the shared save and refresh. The factory is created once for each
 * action, from the frame's context.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.sections.telemetry.view2.ScriptTelemetryFactory;
import com.zendeno.frontend.telemetry.view2.TelemetryUpdater;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddScriptTelemetryAction extends AbstractTelemetryAction
{
    private ScriptTelemetryFactory scriptAction;

    public AddScriptTelemetryAction(ViewHost frame)
    {
        super(frame);
        setActionName(TelemetryMessages.getString("add.script.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("add.script.telemetry.description"));
        putValue(Action.SMALL_ICON, Dialogs.ADD_ICON);
        scriptAction = ScriptTelemetryFactory.create(frame.getContext(), frame);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Requests a script-type line with null as the second argument. If the result is null,
        // addTelemetry ignores it.
        addTelemetry(scriptAction.createTelemetry(TelemetryUpdater.SCRIPT_TYPE, null));
    }

    @Override
    protected void newToggleButton()
    {
        FrontendContext context = getFrame().getContext();
        // Compiling runs before the base class saves and refreshes, and only when addTelemetry
        // actually adds a new group.
        new ScriptCompileChecker(context.getOwnerWindow()).compileScripts(context.getSessionConf());
        super.newToggleButton();
    }
}

/*
 * Holds a ScriptConfig as a trigger action registered as runScript, keeping the script's settings
 * in the same XML element as the action's own and passing property change listeners on to it. On
 * execute it builds a fresh ScriptRunner from the writer, which must also be a ScriptController,
 * and hands both to the script.
 */
package com.zendeno.trigger.action;

import com.welneria.codeeditor.compile.CompileException;
import com.welneria.codeeditor.compile.CompileMode;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.config.ScriptController;
import com.zendeno.config.script.OutputWriter;
import com.zendeno.config.script.ScriptConfig;
import com.zendeno.config.script.ScriptParameter;
import com.zendeno.config.script.ScriptRunner;
import com.zendeno.trigger.ActionDescriptor;
import com.zendeno.trigger.TriggerAction;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;

import org.jdom2.Element;

public class RunScriptAction extends TriggerAction {
    public static final ActionDescriptor TYPE = new ActionDescriptor() {
        @Override
        public String getName() {
            return "runScript";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return RunScriptAction.class;
        }
    };

    private ScriptConfig script = new ScriptConfig("script", "RunScript", null);

    public static ScriptRunner createScriptRunner(ScriptController controller) {
        // The runner uses the default compile mode, the single STANDARD script parameter and the
        // RunScript interface; being static, it can be built without an action instance.
        return new ScriptRunner(CompileMode.DEFAULT, Collections.singletonList(ScriptParameter.STANDARD), controller).withScriptInterface(RunScript.class);
    }

    public RunScriptAction() {
        super("runScript");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        // Registering on the script too means edits inside the script reach the same listener as
        // edits to the action.
        script.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(String id, PropertyChangeListener l) {
        super.removePropertyChangeListener(id, l);
        script.removePropertyChangeListener(l);
    }

    public ScriptConfig getScript() {
        return script;
    }

    @Override
    public void read(Element element) {
        super.read(element);
        script.read(element);
    }

    @Override
    public void write(Element element) {
        super.write(element);
        script.write(element);
    }

    @Override
    public void execute(OutputWriter writer) throws IOException, CompileException {
        // The cast throws ClassCastException when the writer does not implement ScriptController;
        // a new runner is made on each call.
        ScriptRunner scriptRunner = createScriptRunner((ScriptController)writer);
        script.execute(scriptRunner, writer);
    }
}

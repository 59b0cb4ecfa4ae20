/*
 * Action keyed runScript that wraps a ScriptConfig. Change listeners are forwarded to the config,
 * and the config's XML shares the action's element. execute builds a default InstructionKind from
 * the writer's arguments and runs the config with it.
 */
package com.zendeno.action;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import org.jdom.Element;

import com.zendeno.config.script.ExportWriter;
import com.zendeno.config.script.InstructionKind;
import com.zendeno.config.script.ScriptConfig;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.scripting.core.ScriptException;
import com.shared.scripting.core.ScriptTypes;

public class RunScriptAction extends Action2 {
    /**
     * Maps the key runScript to this class.
     */
    public static final ActionFactory runScriptType = new ActionFactory() {
        public String getKey() {
            return "runScript";
        }

        public Class<? extends Action2> getActionClass() {
            return RunScriptAction.class;
        }
    };

    /**
     * Builds a request with the default script type and default kind that carries the given
     * arguments.
     */
    public static InstructionKind buildRequest(List<String> args) {
        return new InstructionKind(ScriptTypes.DEFAULT, InstructionKind.DEFAULT_KIND, args);
    }

    private ScriptConfig scriptConfig;

    public RunScriptAction() {
        super("runScript");
        // The config is created here so the listener and XML methods can use it right away.
        this.scriptConfig = new ScriptConfig("script", "RunScript", null);
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);
        // Forwarding lets listeners see changes made through getScriptConfig.
        scriptConfig.addChangeListener(listener);
    }

    @Override
    public void addNamedChangeListener(String name, PropertyChangeListener listener) {
        super.addNamedChangeListener(name, listener);
        // The config receives the listener without the name.
        scriptConfig.registerChangeListener(listener);
    }

    public ScriptConfig getScriptConfig() {
        return scriptConfig;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        scriptConfig.readXml(element);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        scriptConfig.writeXml(element);
    }

    @Override
    public void execute(ExportWriter writer) throws IOException, ScriptException {
        // The arguments come from the writer, so one action runs with whatever arguments the
        // caller placed there.
        InstructionKind request = buildRequest(writer.getArguments());
        scriptConfig.run(request, writer);
    }
}

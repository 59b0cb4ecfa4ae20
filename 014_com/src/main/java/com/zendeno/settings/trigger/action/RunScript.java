package com.zendeno.settings.trigger.action;

import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.ClassWrapper;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptArgType;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;

import org.jdom2.Element;

/**
 * Action that runs a script with the script context as its only parameter; the agent runs the
 * compiled script each time the action executes.
 */
public class RunScript extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "runScript";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return RunScript.class;
        }
    };

    private ScriptEntry script = new ScriptEntry("script", "RunScript", "Run Script");

    public RunScript() {
        super("runScript");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        script.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyListener(propertyName, listener);
        script.removePropertyChangeListener(listener);
    }

    public ScriptEntry getScript() {
        return script;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        script.readSettings(eAction);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        script.writeSettings(eAction);
    }

    @Override
    public void execute(ConfigWriter configWriter) throws IOException, CompileException {
        MethodDescriptor2 descriptor = new MethodDescriptor2(ClassWrapper.VOID,
                Collections.singletonList(ScriptArgType.SCRIPT_CONTEXT), configWriter.getClassPathEntries())
            .withInterface(com.zendeno.agent.scripts.RunScript.class);
        script.writeScript(descriptor, configWriter);
    }
}

/*
 * Action keyed runInterceptorScript that keeps its settings in a ScriptHooks object. Listeners
 * added to the action are also registered on that object. Its XML is read and written on the same
 * element, after the parent's. Running goes through runInterceptor with an interceptor name, and
 * the inherited execute throws.
 */
package com.zendeno.action;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom.Element;

import com.zendeno.interception.hook.ScriptHooks;
import com.zendeno.config.script.ExportWriter;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.scripting.core.ScriptException;

public class RunInterceptorScriptAction extends Action2 {
    /**
     * Maps the key runInterceptorScript to this class.
     */
    public static final ActionFactory runInterceptorScriptType = new ActionFactory() {
        public String getKey() {
            return "runInterceptorScript";
        }

        public Class<? extends Action2> getActionClass() {
            return RunInterceptorScriptAction.class;
        }
    };

    private ScriptHooks interceptorRunner;

    public RunInterceptorScriptAction() {
        super("runInterceptorScript");
        interceptorRunner = new ScriptHooks();
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        super.addChangeListener(listener);
        interceptorRunner.addChangeListener(listener);
    }

    @Override
    public void addNamedChangeListener(String name, PropertyChangeListener listener) {
        super.addNamedChangeListener(name, listener);
        // The name is used only for this action's own registration; the hooks object gets the
        // listener without it.
        interceptorRunner.registerChangeListener(listener);
    }

    public ScriptHooks getInterceptorRunner() {
        return interceptorRunner;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Reads from the same element the parent just read.
        interceptorRunner.readXml(element);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        interceptorRunner.writeXml(element);
    }

    // this action is run through runInterceptor instead
    @Override
    public void execute(ExportWriter writer) throws IOException, ScriptException {
        throw new UnsupportedOperationException();
    }

    public void runInterceptor(String interceptorName, ExportWriter writer) throws IOException, ScriptException {
        // Hands the interceptor name and writer to the hooks object, with false as the second
        // argument.
        interceptorRunner.generateScripts(interceptorName, false, writer);
    }
}

/*
 * Wraps an InterceptorScript as a trigger action registered as runInterceptorScript, forwarding
 * listener registration and XML reading and writing to the script. It cannot run on its own:
 * execute always throws, and the script is run through applyScript, which
 * MethodInvocationTrigger.executeAction calls with the formatted list of its configured methods.
 */
package com.zendeno.trigger.action;

import com.welneria.codeeditor.compile.CompileException;
import com.zendeno.config.methods.InterceptorScript;
import com.zendeno.config.script.OutputWriter;
import com.zendeno.trigger.ActionDescriptor;
import com.zendeno.trigger.TriggerAction;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

public class RunInterceptorScriptAction extends TriggerAction {
    public static final ActionDescriptor TYPE = new ActionDescriptor() {
        @Override
        public String getName() {
            return "runInterceptorScript";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return RunInterceptorScriptAction.class;
        }
    };

    /**
     * Created once per action and never reassigned, so listeners attached to it through
     * addPropertyChangeListener stay attached for the action's lifetime.
     */
    private InterceptorScript script = new InterceptorScript();

    public RunInterceptorScriptAction() {
        super("runInterceptorScript");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        script.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(String id, PropertyChangeListener l) {
        super.removePropertyChangeListener(id, l);
        // The id applies only to the action's own listeners; the script's copy is removed by
        // reference.
        script.removePropertyChangeListener(l);
    }

    public InterceptorScript getScript() {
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

    public void applyScript(String code, OutputWriter writer) throws IOException, CompileException {
        script.execute(code, writer);
    }

    @Override
    public void execute(OutputWriter writer) throws IOException, CompileException {
        throw new UnsupportedOperationException();
    }
}

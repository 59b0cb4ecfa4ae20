package com.zendeno.settings.trigger.action;

import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.viewfilter.method.MethodScripts;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import org.jdom2.Element;

/**
 * Action that runs interceptor scripts on entry, exit and exception exit of the intercepted
 * methods.
 */
public class RunInterceptorScript extends TriggerAction implements MethodAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "runInterceptorScript";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return RunInterceptorScript.class;
        }
    };

    private MethodScripts scripts = new MethodScripts();

    public RunInterceptorScript() {
        super("runInterceptorScript");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        scripts.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyListener(String propertyName, PropertyChangeListener listener) {
        super.removePropertyListener(propertyName, listener);
        scripts.removePropertyListener(propertyName, listener);
    }

    public MethodScripts getScripts() {
        return scripts;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        scripts.readSettings(eAction);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        scripts.writeSettings(eAction);
    }

    @Override
    public void writeTo(String signature, ConfigWriter configWriter) throws IOException, CompileException {
        scripts.generate(signature, configWriter);
    }
}

/*
 * Method signature that also owns a script entry keyed script, whose script name and label come
 * from the subclass. Listener registration and XML persistence fan out to both the signature and
 * the script entry, so one listener hears changes from either.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.classpath.ScriptEntry;
import com.zendeno.core.data.MethodInfo;

import java.beans.PropertyChangeListener;

import org.jdom2.Element;

public abstract class MethodScript extends MethodSignature {

    /**
     * Built in a field initializer that calls the abstract name methods before any subclass field
     * is set, so subclasses must answer them with constants; the entry is marked not configurable.
     */
    private ScriptEntry script
            = new ScriptEntry("script", getScriptName(), getDisplayName(), true) {
        @Override
        protected boolean isConfigurable() {
            return false;
        }
    };

    public MethodScript() {
    }

    public MethodScript(String className, String methodName, String signature) {
        super(className, methodName, signature);
    }

    public MethodScript(MethodInfo methodInfo) {
        super(methodInfo);
    }

    public ScriptEntry getScript() {
        return script;
    }

    protected abstract String getDisplayName();

    protected abstract String getScriptName();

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

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, "enabled", script.isEnabled());
        script.writeSettings(element);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        script.readSettings(element);
        // Applied after the script's own settings are read, so the separately stored enabled
        // attribute decides the final state, defaulting to the current one.
        script.setEnabled(readAttribute(element, "enabled", script.isEnabled()));
    }

}

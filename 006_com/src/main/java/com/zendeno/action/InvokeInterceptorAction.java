/*
 * Holds the one setting of the invokeInterceptor action, a class name, given at construction or
 * set later with a change notification. validate rejects a blank name before the base checks run.
 * The name is saved to and restored from the JDOM element under className.
 */
package com.zendeno.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class InvokeInterceptorAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new InvokeInterceptorDescriptor();
    
    private String className = "";
    
    public InvokeInterceptorAction() {
        super("invokeInterceptor");
    }
    
    public InvokeInterceptorAction(String className) {
        super("invokeInterceptor");
        this.className = className;
    }

    @Override
    public ValidationError validate() {
        // Because of trim, a name made only of spaces counts as blank, just like "".
        if (className.trim().length() == 0)
            return new ValidationError("Please enter an interceptor class name.", "className");

        return super.validate();
    }
    
    public String getClassName() {
        return className;
    }
    
    public void setClassName(String className) {
        notifyStringChange("className", this.className, className);
        this.className = className;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        className = readString(element, "className", className);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeString(element, "className", className);
    }
}

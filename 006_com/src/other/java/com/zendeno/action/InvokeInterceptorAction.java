package com.zendeno.action;

import com.welneria.framework.platform.ValidationResult;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Calls a user-supplied interceptor class, given by name; the name must not be blank.
 */
public class InvokeInterceptorAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new InvokeInterceptorDescriptor();
    
    private String className = "";
    
    public InvokeInterceptorAction() {
        super("invokeInterceptor");
    }
    
    public InvokeInterceptorAction(String className) {
        super("invokeInterceptor");
        // No notification is sent here, unlike the setter.
        this.className = className;
    }

    @Override
    public ValidationResult validate() {
        // A class name of only whitespace counts as empty and fails validation.
        if (className.trim().length() == 0)
            return new ValidationResult("Please enter an interceptor class name.", "className");

        return super.validate();
    }
    
    public String getClassName() {
        return className;
    }
    
    public void setClassName(String className) {
        notifyPropertyChange("className", this.className, className);
        this.className = className;
    }

    @Override
    public void loadXml(Element element) {
        super.loadXml(element);
        className = readString(element, "className", className);
    }

    @Override
    public void saveXml(Element element) {
        super.saveXml(element);
        writeString(element, "className", className);
    }
}

/*
 * Action keyed invokeInterceptor that holds one interceptor class name. Validation refuses a blank
 * name, and the setter fires a change event before storing. The name is saved to and restored from
 * the className attribute.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.forms.validation.ValidationError;

public class InvokeInterceptorAction extends Action2 {
    /**
     * Maps the key invokeInterceptor to this class so actions can be created by key.
     */
    public static final ActionFactory invokeInterceptorType = new ActionFactory() {
        public String getKey() {
            return "invokeInterceptor";
        }

        public Class<? extends Action2> getActionClass() {
            return InvokeInterceptorAction.class;
        }
    };

    private String className;

    public InvokeInterceptorAction() {
        super("invokeInterceptor");
        className = "";
    }

    /**
     * Takes the name as given; validate later trims it and rejects it if it is blank.
     */
    public InvokeInterceptorAction(String className) {
        super("invokeInterceptor");
        this.className = className;
    }

    public ValidationError validate() {
        if (className.trim().length() == 0)
            return new ValidationError("Please enter an interceptor class name.", "className");
        return super.validate();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        fireStringChange("className", this.className, className);
        this.className = className;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // The current name is the default when the attribute is missing.
        className = readString(element, "className", className);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, "className", className);
    }
}

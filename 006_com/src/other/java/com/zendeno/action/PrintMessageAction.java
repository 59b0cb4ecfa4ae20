package com.zendeno.action;

import com.welneria.framework.platform.ValidationResult;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Prints a fixed message; validation rejects a blank message.
 */
public class PrintMessageAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new PrintMessageDescriptor();
    
    private String message = "";
    
    public PrintMessageAction() {
        super("printMessage");
    }

    @Override
    public ValidationResult validate() {
        // A message of only whitespace counts as empty.
        if (message.trim().length() == 0)
            return new ValidationResult("Please enter a message.", "message");
            
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        notifyPropertyChange("message", this.message, message);
        this.message = message;
    }

    @Override
    public void loadXml(Element element) {
        super.loadXml(element);
        // When the attribute is missing, the current message is kept.
        message = readString(element, "message", message);
    }
    
    @Override
    public void saveXml(Element element) {
        super.saveXml(element);
        writeString(element, "message", message);
    }
}

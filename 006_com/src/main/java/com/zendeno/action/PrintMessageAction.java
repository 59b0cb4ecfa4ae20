/*
 * Holds the message text of the printMessage action. validate refuses an empty or whitespace-only
 * message before the base checks run. The setter reports the change before storing, and the text
 * is kept in the JDOM element under message.
 */
package com.zendeno.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class PrintMessageAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new PrintMessageDescriptor();
    
    private String message = "";
    
    public PrintMessageAction() {
        super("printMessage");
    }

    @Override
    public ValidationError validate() {
        if (message.trim().length() == 0)
            return new ValidationError("Please enter a message.", "message");
            
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        notifyStringChange("message", this.message, message);
        this.message = message;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Keeps the current message when the element has no message attribute.
        message = readString(element, "message", message);
    }
    
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeString(element, "message", message);
    }
}

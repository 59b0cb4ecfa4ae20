/*
 * Action keyed printMessage that holds one message string, empty at first. validate rejects a
 * message that is empty after trimming. The message is persisted under the message attribute.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.forms.validation.ValidationError;

public class PrintMessageAction extends Action2 {
    /**
     * Maps the key printMessage to this class.
     */
    public static final ActionFactory printMessageType = new ActionFactory() {
        public String getKey() {
            return "printMessage";
        }

        public Class<? extends Action2> getActionClass() {
            return PrintMessageAction.class;
        }
    };

    private String message;

    public PrintMessageAction() {
        super("printMessage");
        message = "";
    }

    public ValidationError validate() {
        // Validation returns on the first problem, so the inherited check runs only once the
        // message is non-blank.
        if (message.trim().length() == 0)
            return new ValidationError("Please enter a message.", "message");
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        fireStringChange("message", this.message, message);
        this.message = message;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Keeps the current message if the attribute is absent.
        message = readString(element, "message", message);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, "message", message);
    }
}

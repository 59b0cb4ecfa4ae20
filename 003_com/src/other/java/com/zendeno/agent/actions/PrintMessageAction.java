/*
 * Configures an action that prints a message, with an optional file setting, and persists both as
 * attributes of a JDOM element. DESCRIPTOR binds the action name printMessage to this class.
 * validate rejects a blank message before the superclass checks run. Each setter fires a property
 * change with the old and new value before storing the new one.
 */
package com.zendeno.agent.actions;

import com.welneria.framework.util.ValidationError;
import com.zendeno.config.agent.Action;
import com.zendeno.config.agent.ActionDescriptor;
import com.zendeno.backend.MessageBundle;

import org.jdom2.Element;

public class PrintMessageAction extends Action {
    public static final ActionDescriptor DESCRIPTOR = new ActionDescriptor() {
        @Override
        public String getName() {
            return "printMessage";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return PrintMessageAction.class;
        }
    };

    private String message = "";
    private String file = "";

    public PrintMessageAction() {
        super("printMessage");
    }

    @Override
    public ValidationError validate() {
        // A message made only of whitespace counts as empty. A null message throws
        // NullPointerException here.
        if (message.trim().isEmpty()) {
            // The error is tagged with the same name as the message property.
            return new ValidationError(MessageBundle.getMessage("enter.message.alert"), "message");
        }
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        firePropertyChange("message", this.message, message);
        this.message = message;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        firePropertyChange("file", this.file, file);
        this.file = file;
    }

    @Override
    public void readFromElement(Element element) {
        super.readFromElement(element);

        message = readStringAttribute(element, "message", message);
        file = readStringAttribute(element, "file", file);
    }

    @Override
    public void writeToElement(Element element) {
        super.writeToElement(element);

        // Each default passed here matches the field's initial empty string, which is also the
        // value readFromElement starts from.
        writeAttribute(element, "message", message, "");
        writeAttribute(element, "file", file, "");
    }
}

package com.zendeno.settings.trigger.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Action that prints a message; the message must not be blank.
 */
public class PrintMessage extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "printMessage";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return PrintMessage.class;
        }
    };

    private String message = "";
    private String target;

    public PrintMessage() {
        super("printMessage");
    }

    @Override
    public ValidationError validate() {
        if (message.trim().length() == 0) {
            return new ValidationError("Please enter a message.", "message");
        }
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        notifyStringChange("message", this.message, message);
        this.message = message;
    }

    /**
     * Where the message goes, "<stderr>" or a file path; not set means the default output.
     */
    public void setTarget(String target) {
        notifyStringChange("target", this.target, target);
        this.target = target;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        message = readString(eAction, "message", message);
        target = readString(eAction, "target", target);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeString(eAction, "message", message);
        if (target != null) {
            writeString(eAction, "target", target);
        }
    }
}

/*
 * Defines an action that holds a message string. A blank message makes getDefaultInfo return an
 * alert. The message is saved as an attribute only when it is not empty.
 */
package com.zendeno.probe.action;

import com.welneria.framework.listener.Identifier;
import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

public class PrintMessage extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "printMessage";
        }

        public Class<? extends Action2> getActionClass()
        {
            return PrintMessage.class;
        }
    };

    /**
     * It starts empty, and writeSettings uses the empty string as its baseline, so a new action
     * writes no "message" attribute.
     */
    private String message = "";

    public PrintMessage()
    {
        super(DESCRIPTOR.getName());
    }

    /**
     * If the message trims to length 0 (for example "   "), this returns a localized alert tied to
     * the "message" property. Otherwise it uses the inherited info.
     */
    public Identifier getDefaultInfo()
    {
        if (message.trim().length() == 0) {
            return new Identifier(MessageBundle.getMessage("enter.message.alert"), "message");
        } else {
            return super.getDefaultInfo();            
        }
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        notifyStringChange("message", this.message, message);
        this.message = message;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // A missing attribute keeps the current message rather than clearing it.
        message = readString(element, "message", message);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        // The attribute is written only if the message differs from "". A whitespace-only message
        // is still written, even though getDefaultInfo treats it as blank.
        writeAttributeIfChanged(element, "message", message, "");
    }
}

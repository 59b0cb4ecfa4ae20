/*
 * Defines an action that holds a snapshot file path and a numbered flag. A blank path makes
 * getDefaultInfo return an alert. Both values are saved only when they differ from their defaults
 * ("" and false).
 */
package com.zendeno.probe.action;

import com.welneria.framework.listener.Identifier;
import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

public class SaveSnapshot extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "saveSnapshot";
        }

        public Class<? extends Action2> getActionClass()
        {
            return SaveSnapshot.class;
        }
    };

    private String file = "";
    private boolean numbered = false;

    public SaveSnapshot()
    {
        super(DESCRIPTOR.getName());
    }

    /**
     * A path that is empty or only whitespace produces a localized alert tied to the "file"
     * property. Any other path falls back to the inherited info.
     */
    public Identifier getDefaultInfo()
    {
        if (file.trim().length() == 0) {
            return new Identifier(MessageBundle.getMessage("enter.snapshot.alert"), "file");
        } else {
            return super.getDefaultInfo();
        }
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        notifyStringChange("file", this.file, file);
        this.file = file;
    }

    public boolean isNumbered()
    {
        return numbered;
    }

    public void setNumbered(boolean numbered)
    {
        // The property name "number" differs from the field name but matches the XML attribute
        // that readSettings and writeSettings use.
        notifyBooleanChange("number", this.numbered, numbered);
        this.numbered = numbered;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        file = readString(element, "file", file);
        // Missing attributes keep the current values. An empty element therefore leaves file as ""
        // and numbered as false on a new instance.
        numbered = readBoolean(element, "number", numbered);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        // The baselines here must match the field initializers, or a default value would be
        // written out or a changed one left out.
        writeAttributeIfChanged(element, "file", file, "");
        writeBooleanIfChanged(element, "number", numbered, false);
    }
}

/*
 * Holds the settings of the hprofHeapdump action: a file string and two flags, fullGc (on by
 * default) and number (off by default). Setters notify with the old and new values before storing.
 * readSettings and writeSettings copy the three fields under their own attribute names after the
 * base class has run.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class HprofHeapdumpAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new HprofHeapdumpDescriptor();
    
    private String file = "";
    private boolean fullGc = true;
    private boolean number = false;
    
    public HprofHeapdumpAction() {
        super("hprofHeapdump");
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        notifyBooleanChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        notifyStringChange("file", this.file, file);
        this.file = file;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        notifyBooleanChange("number", this.number, number);
        this.number = number;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Each read passes the current value as the fallback, so an element that lacks an
        // attribute leaves that field unchanged.
        file = readString(element, "file", file);
        fullGc = readBoolean(element, "fullGc", fullGc);
        number = readBoolean(element, "number", number);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeString(element, "file", file);
        writeBoolean(element, "fullGc", fullGc);
        writeBoolean(element, "number", number);
    }
}

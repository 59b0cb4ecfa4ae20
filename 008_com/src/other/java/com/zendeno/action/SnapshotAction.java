/*
 * Trigger action with three settings: an output file string, a full-GC flag and a numbered flag.
 * Readers and writers handle these as XML attributes after the base TriggerAction data. Each
 * setter fires a change event with the old and new value before it assigns. DESCRIPTOR ties the
 * key "hprofHeapdump" to this class; the base constructor gets the same string.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

import org.jdom.Element;

public class SnapshotAction extends TriggerAction {
    private String file = "";
    private boolean fullGc = true;
    private boolean numbered = false;

    public SnapshotAction() {
        super("hprofHeapdump");
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public void setFullGc(boolean fullGc) {
        fireBooleanChange("fullGc", this.fullGc, fullGc);
        this.fullGc = fullGc;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        fireStringChange("file", this.file, file);
        this.file = file;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        // The change event and the XML attribute are both named "number", not "numbered", so
        // listeners and stored files must use that name.
        fireBooleanChange("number", this.numbered, numbered);
        this.numbered = numbered;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        file = readString(element, "file", file);
        fullGc = readBoolean(element, "fullGc", fullGc);
        numbered = readBoolean(element, "number", numbered);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, "file", file);
        writeBoolean(element, "fullGc", fullGc);
        writeBoolean(element, "number", numbered);
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {

        @Override
        public String getKey() {
            return "hprofHeapdump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return SnapshotAction.class;
        }
    };

}

/*
 * Action keyed saveSnapshot holding a target file and a numbered flag. The file is announced and
 * stored as file, and the flag as number. validate rejects a blank file.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.shared.forms.validation.ValidationError;

public class SaveSnapshotAction extends Action2 {
    /**
     * Maps the key saveSnapshot to this class.
     */
    public static final ActionFactory saveSnapshotType = new ActionFactory() {
        public String getKey() {
            return "saveSnapshot";
        }

        public Class<? extends Action2> getActionClass() {
            return SaveSnapshotAction.class;
        }
    };

    private String snapshotFile;
    private boolean numbered;

    public SaveSnapshotAction() {
        super("saveSnapshot");
        snapshotFile = "";
        numbered = false;
    }

    public ValidationError validate() {
        // The error is reported against file, the same name used for the event and the attribute.
        if (snapshotFile.trim().length() == 0)
            return new ValidationError("Please enter a snapshot file.", "file");
        return super.validate();
    }

    public String getSnapshotFile() {
        return snapshotFile;
    }

    public void setSnapshotFile(String snapshotFile) {
        fireStringChange("file", this.snapshotFile, snapshotFile);
        this.snapshotFile = snapshotFile;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        // The property name here is number, not numbered, and listeners must match that name.
        fireBooleanChange("number", this.numbered, numbered);
        this.numbered = numbered;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // Current values are the defaults for missing attributes.
        snapshotFile = readString(element, "file", snapshotFile);
        numbered = readBoolean(element, "number", numbered);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeString(element, "file", snapshotFile);
        writeBoolean(element, "number", numbered);
    }
}

package com.zendeno.trigger.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Action that saves a snapshot of the recorded data to a file, optionally with a running number
 * added to the file name.
 */
public class SnapshotSettings extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "saveSnapshot";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return SnapshotSettings.class;
        }
    };

    private String snapshotFile = "";
    private boolean numberSnapshot = false;

    public SnapshotSettings() {
        super("saveSnapshot");
    }

    @Override
    public ValidationError validate() {
        if (snapshotFile.trim().length() == 0) {
            return new ValidationError("Please enter a snapshot file.", "file");
        }
        return super.validate();
    }

    public String getSnapshotFile() {
        return snapshotFile;
    }

    public void setSnapshotFile(String snapshotFile) {
        notifyStringChange("file", this.snapshotFile, snapshotFile);
        this.snapshotFile = snapshotFile;
    }

    public boolean isNumberSnapshot() {
        return numberSnapshot;
    }

    public void setNumberSnapshot(boolean numberSnapshot) {
        notifyChange("number", this.numberSnapshot, numberSnapshot);
        this.numberSnapshot = numberSnapshot;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        snapshotFile = readString(eAction, "file", snapshotFile);
        numberSnapshot = readBoolean(eAction, "number", numberSnapshot);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeString(eAction, "file", snapshotFile);
        writeBoolean(eAction, "number", numberSnapshot);
    }
}

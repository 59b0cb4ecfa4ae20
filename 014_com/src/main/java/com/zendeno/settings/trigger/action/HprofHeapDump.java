package com.zendeno.settings.trigger.action;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Action that saves an HPROF heap dump to a file, optionally of the referenced (live) objects
 * only and with a running number added to the file name.
 */
public class HprofHeapDump extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "hprofHeapdump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return HprofHeapDump.class;
        }
    };

    private String snapshotName = "";
    private boolean onlyReferenced = true;
    private boolean addUniqueNumber = false;

    public HprofHeapDump() {
        super("hprofHeapdump");
    }

    @Override
    public ValidationError validate() {
        if (snapshotName.trim().length() == 0) {
            return new ValidationError("Please enter a heap dump file.", "file");
        }
        return super.validate();
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        notifyStringChange("file", this.snapshotName, snapshotName);
        this.snapshotName = snapshotName;
    }

    public boolean isOnlyReferenced() {
        return onlyReferenced;
    }

    public void setOnlyReferenced(boolean onlyReferenced) {
        notifyChange("fullGc", this.onlyReferenced, onlyReferenced);
        this.onlyReferenced = onlyReferenced;
    }

    public boolean isAddUniqueNumber() {
        return addUniqueNumber;
    }

    public void setAddUniqueNumber(boolean addUniqueNumber) {
        notifyChange("number", this.addUniqueNumber, addUniqueNumber);
        this.addUniqueNumber = addUniqueNumber;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        snapshotName = readString(eAction, "file", snapshotName);
        onlyReferenced = readBoolean(eAction, "fullGc", onlyReferenced);
        addUniqueNumber = readBoolean(eAction, "number", addUniqueNumber);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeString(eAction, "file", snapshotName);
        writeBoolean(eAction, "fullGc", onlyReferenced);
        writeBoolean(eAction, "number", addUniqueNumber);
    }
}

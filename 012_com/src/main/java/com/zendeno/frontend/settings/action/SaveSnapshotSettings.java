package com.zendeno.frontend.settings.action;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.ActionDescriptor;
import com.zendeno.frontend.config.triggers.TriggerAction;

import org.jdom.Element;

/**
 * Trigger action that saves a snapshot.
 */
public class SaveSnapshotSettings extends TriggerAction {

    /**
     * Registers this action by name; the name matches the one passed to the superclass
     * constructor.
     */
    public static final ActionDescriptor descriptor=new ActionDescriptor() {
        public String getName() {
            return "saveSnapshot";
        }

        public Class<? extends TriggerAction> getActionClass() {
            return SaveSnapshotSettings.class;
        }
    };

    // -------------------------------
    // Instance members
    // -------------------------------

    private String snapshotFile="";
    private boolean numbered=false;

    public SaveSnapshotSettings() {
        super("saveSnapshot");
    }

    public BuildInfo validate() {
        // A file name of only whitespace counts as empty; the "file" key matches the property name
        // fired by setSnapshotFile.
        if (snapshotFile.trim().length()==0) {
            return new BuildInfo("Please enter a snapshot file.","file");
        }
        return super.validate();
    }

    // --------------------------------
    // Access
    // --------------------------------

    public String getSnapshotFile() {
        return snapshotFile;
    }

    public void setSnapshotFile(String snapshotFile) {
        // The event is fired before the field changes, so listeners that read the getter still see
        // the old value.
        firePropertyChange("file",this.snapshotFile,snapshotFile);
        this.snapshotFile=snapshotFile;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        // As with the file, listeners are notified while the old value is still stored.
        fireBooleanPropertyChange("number",this.numbered,numbered);
        this.numbered=numbered;
    }

    // --------------------------------
    // Loading/saving
    // --------------------------------

    public void load(Element element) {
        super.load(element);
        // The current values act as defaults, so a missing attribute keeps what the object already
        // holds.
        snapshotFile=readString(element,"file",snapshotFile);
        numbered=readBoolean(element,"number",numbered);
    }

    public void save(Element element) {
        super.save(element);
        writeString(element,"file",snapshotFile);
        writeBoolean(element,"number",numbered);
    }

}

/*
 * Describes a trigger action that saves a snapshot to a file, with an option to number it. The
 * settings are kept in two fields and are read from and written to an XML element under the
 * attribute names "file" and "number". The same names are used in the change events.
 */
package com.zendeno.frontend.settings.action;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.ActionDescriptor;
import com.zendeno.frontend.triggers.Action2;

import org.jdom.Element;

/**
 * Trigger action that saves a snapshot.
 */
public class SaveSnapshotSettings extends Action2 {

    /**
     * Links the action name "saveSnapshot", the same one passed to the constructor, to this class.
     */
    public static final ActionDescriptor descriptor=new ActionDescriptor() {
        public String getName() {
            return "saveSnapshot";
        }

        public Class<? extends Action2> getActionClass() {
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

    public BuildInfo getBuildInfo() {
        // A file name that is empty or only whitespace, such as "  ", trims to length 0 and gives
        // a BuildInfo message keyed to "file" in place of the parent's result.
        if (snapshotFile.trim().length()==0) {
            return new BuildInfo("Please enter a snapshot file.","file");
        }
        return super.getBuildInfo();
    }

    // --------------------------------
    // Access
    // --------------------------------

    public String getSnapshotFile() {
        return snapshotFile;
    }

    public void setSnapshotFile(String snapshotFile) {
        // The event carries both the old and the new value before the field is replaced.
        fireStringChange("file",this.snapshotFile,snapshotFile);
        this.snapshotFile=snapshotFile;
    }

    public boolean isNumbered() {
        return numbered;
    }

    public void setNumbered(boolean numbered) {
        fireBooleanChange("number",this.numbered,numbered);
        this.numbered=numbered;
    }

    // --------------------------------
    // Loading/saving
    // --------------------------------

    public void loadAttributes(Element element) {
        super.loadAttributes(element);
        // The current values serve as defaults, so a missing attribute leaves the field unchanged.
        snapshotFile=getStringAttribute(element,"file",snapshotFile);
        numbered=getBooleanAttribute(element,"number",numbered);
    }

    public void saveAttributes(Element element) {
        super.saveAttributes(element);
        setAttribute(element,"file",snapshotFile);
        setBooleanAttribute(element,"number",numbered);
    }

}

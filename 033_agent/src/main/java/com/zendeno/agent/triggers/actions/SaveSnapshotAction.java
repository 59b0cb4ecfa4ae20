/*
 * Saves a snapshot to the configured file each time it fires, with the file name resolved by
 * FileNameUtil.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

import java.io.File;

public class SaveSnapshotAction extends Action {

    private String file;
    private boolean number;

    public SaveSnapshotAction(ConfigElement configElement) {
        this.file = configElement.getString("file");
        this.number = configElement.getBoolean("number", false);
    }
    
    public void execute() {
        // The file name is resolved on every firing, so with numbering each firing picks the next
        // free numbered name.
        Controller.saveSnapshot(new File(FileNameUtil.resolveFileName(file, JPS_SUFFIX, number)));
    }

    private static final String JPS_SUFFIX = ".jps";
}

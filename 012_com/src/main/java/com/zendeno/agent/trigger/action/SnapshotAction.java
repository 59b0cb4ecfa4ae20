/*
 * Trigger action that saves a snapshot through the Controller to a file named from the configured
 * pattern with the .jps extension.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

import java.io.File;

public class SnapshotAction extends TriggerAction {
    private String file;
    private boolean numbered;
    
    public SnapshotAction(ConfigElement config) {
        file = config.getString("file");
        numbered = config.getBoolean("number", "true", "false", false);
    }
    
    public void execute() {
        // The name is resolved on every run, so with numbering on, each run picks the next unused
        // number.
        Controller.saveSnapshot(new File(SnapshotFiles.resolveFileName(file, SNAPSHOT_EXTENSION, numbered)));
    }
    
    private static final String SNAPSHOT_EXTENSION = ".jps";
}

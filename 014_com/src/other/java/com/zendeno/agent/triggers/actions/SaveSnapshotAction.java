/*
 * Saves a snapshot through the controller to a .jps file named from the file attribute, passing
 * whether the save was started immediately or normally.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;

public class SaveSnapshotAction extends TriggerAction implements ImmediateAction
{
    private static final String SUFFIX = ".jps";

    private String fileName;
    private boolean number;


    public SaveSnapshotAction(XMLElement action)
    {
        fileName = action.getStringAttribute("file");
        number = action.getBooleanAttribute("number", false);
    }

    public void execute()
    {
        execute(false);
    }

    public void executeImmediate()
    {
        execute(true);
    }

    /**
     * Both entry points share this method; only the immediate flag differs.
     */
    public void execute(boolean immediate) {
        ControllerImpl.saveSnapshot(
                new File(Util.getSnapshotFilename(fileName, SUFFIX, number)), immediate);
    }
}

/*
 * Saves a snapshot to a file name built from the configured name, the ".jps" suffix and the
 * numbering flag. execute requests a non-immediate save and executeImmediate an immediate one,
 * both through a single helper.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;

public class SaveSnapshotAction extends TriggerAction implements ImmediateAction {
  public static final String DEFAULT_FILE = "";
  public static final boolean DEFAULT_NUMBER = false;

  private static final String SUFFIX = ".jps";
  private final String fileName;
  private final boolean number;

  public SaveSnapshotAction(XMLElement xml) {
    fileName = xml.getStringAttribute("file", DEFAULT_FILE);
    number = xml.getBooleanAttribute("number", DEFAULT_NUMBER);
  }

  @Override
  public void execute(boolean methodTrigger) {
    doExecute(false);
  }

  @Override
  public void executeImmediate() {
    doExecute(true);
  }

  /**
   * The immediate flag is the only difference between the two entry points; the last argument is
   * always true here.
   */
  private void doExecute(boolean immediate) {
    ControllerImpl.saveSnapshot(
        new File(Util.getSnapshotFilename(fileName, SUFFIX, number)), immediate, true);
  }
}

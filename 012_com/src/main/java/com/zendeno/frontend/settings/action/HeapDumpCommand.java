/*
 * Holds the settings of the "hprofHeapdump" action: a dump file path, a full-GC flag that defaults
 * to true and a number flag that defaults to false. Each setter fires a change event with the old
 * and new value before storing the new value. loadAttributes and saveAttributes map the three
 * fields to the XML attributes "file", "fullGc" and "number".
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class HeapDumpCommand extends Action2 {
  public static final ActionDescriptor HPROF_HEAPDUMP_TYPE = new ActionDescriptor() {
    public String getName() {
      return "hprofHeapdump";
    }

    public Class<? extends Action2> getActionClass() {
      return HeapDumpCommand.class;
    }
  };

  private String dumpFile = "";
  private boolean fullGc = true;
  private boolean includeNumber = false;


  public HeapDumpCommand() {
    super("hprofHeapdump");
  }

  public boolean isFullGc() {
    return fullGc;
  }

  public void setFullGc(boolean fullGc) {
    fireBooleanChange("fullGc", this.fullGc, fullGc);
    this.fullGc = fullGc;
  }

  public String getDumpFile() {
    return dumpFile;
  }

  public void setDumpFile(String dumpFile) {
    // The event is named "file" rather than after the field, which is the same name saveAttributes
    // uses for the XML attribute.
    fireStringChange("file", this.dumpFile, dumpFile);
    this.dumpFile = dumpFile;
  }

  public boolean isIncludeNumber() {
    return includeNumber;
  }

  public void setIncludeNumber(boolean includeNumber) {
    // The event name "number" likewise matches the persisted attribute.
    fireBooleanChange("number", this.includeNumber, includeNumber);
    this.includeNumber = includeNumber;
  }

  public void loadAttributes(Element parent) {
    // Base attributes are read first. Each field then passes its current value as the fallback, so
    // a fresh instance supplies its defaults.
    super.loadAttributes(parent);

    dumpFile = getStringAttribute(parent, "file", dumpFile);
    fullGc = getBooleanAttribute(parent, "fullGc", fullGc);
    includeNumber = getBooleanAttribute(parent, "number", includeNumber);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);

    setAttribute(parent, "file", dumpFile);
    setBooleanAttribute(parent, "fullGc", fullGc);
    setBooleanAttribute(parent, "number", includeNumber);
  }
}

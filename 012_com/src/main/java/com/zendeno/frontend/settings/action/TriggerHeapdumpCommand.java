/*
 * Holds the settings of the "triggerHeapdump" action as three boolean options: full GC (default
 * true), only recorded objects (default false) and record primitive data (default true). Each
 * setter fires a change event named after its property before storing. loadAttributes and
 * saveAttributes call the base class first and then map each option to an XML attribute of the
 * same name, so event names and persisted names match one to one.
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class TriggerHeapdumpCommand extends Action2 {
  public static final ActionDescriptor TRIGGER_HEAPDUMP_TYPE = new ActionDescriptor() {
    public String getName() {
      return "triggerHeapdump";
    }

    public Class<? extends Action2> getActionClass() {
      return TriggerHeapdumpCommand.class;
    }
  };

  /**
   * The defaults apply to a new instance and serve as fallbacks when loading.
   */
  private boolean fullGc = true;
  private boolean onlyRecordedObjects = false;
  private boolean recordPrimitiveData = true;


  public TriggerHeapdumpCommand() {
    super("triggerHeapdump");
  }

  public boolean isFullGc() {
    return fullGc;
  }

  public void setFullGc(boolean fullGc) {
    fireBooleanChange("fullGc", this.fullGc, fullGc);
    this.fullGc = fullGc;
  }

  public boolean isOnlyRecordedObjects() {
    return onlyRecordedObjects;
  }

  public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
    // The event fires before assignment, carrying the previous value as its old value.
    fireBooleanChange("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
    this.onlyRecordedObjects = onlyRecordedObjects;
  }

  public boolean isRecordPrimitiveData() {
    return recordPrimitiveData;
  }

  public void setRecordPrimitiveData(boolean recordPrimitiveData) {
    fireBooleanChange("recordPrimitiveData", this.recordPrimitiveData, recordPrimitiveData);
    this.recordPrimitiveData = recordPrimitiveData;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);

    // Each read passes the field's current value as its fallback, so loading onto a fresh instance
    // uses the defaults listed above.
    fullGc = getBooleanAttribute(parent, "fullGc", fullGc);
    onlyRecordedObjects = getBooleanAttribute(parent, "onlyRecordedObjects", onlyRecordedObjects);
    recordPrimitiveData = getBooleanAttribute(parent, "recordPrimitiveData", recordPrimitiveData);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);

    // Attribute names must stay identical to those read in loadAttributes, or saved settings will
    // not round-trip.
    setBooleanAttribute(parent, "fullGc", fullGc);
    setBooleanAttribute(parent, "onlyRecordedObjects", onlyRecordedObjects);
    setBooleanAttribute(parent, "recordPrimitiveData", recordPrimitiveData);
  }
}

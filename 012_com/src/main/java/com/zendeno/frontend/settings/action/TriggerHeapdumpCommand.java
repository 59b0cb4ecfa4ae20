package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

/**
 * Action that triggers a heap dump, with switches for full GC, recorded objects only and primitive
 * data.
 */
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
   * Defaults when the XML omits an attribute: full GC on, all objects, primitive data recorded.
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
    // The listener sees the old and new values before the field is updated.
    notifyBooleanChanged("fullGc", this.fullGc, fullGc);
    this.fullGc = fullGc;
  }

  public boolean isOnlyRecordedObjects() {
    return onlyRecordedObjects;
  }

  public void setOnlyRecordedObjects(boolean onlyRecordedObjects) {
    notifyBooleanChanged("onlyRecordedObjects", this.onlyRecordedObjects, onlyRecordedObjects);
    this.onlyRecordedObjects = onlyRecordedObjects;
  }

  public boolean isRecordPrimitiveData() {
    return recordPrimitiveData;
  }

  public void setRecordPrimitiveData(boolean recordPrimitiveData) {
    notifyBooleanChanged("recordPrimitiveData", this.recordPrimitiveData, recordPrimitiveData);
    this.recordPrimitiveData = recordPrimitiveData;
  }

  public void loadFromXml(Element parent) {
    super.loadFromXml(parent);

    // Each attribute falls back to the field's present value when it is absent.
    fullGc = loadBoolean(parent, "fullGc", fullGc);
    onlyRecordedObjects = loadBoolean(parent, "onlyRecordedObjects", onlyRecordedObjects);
    recordPrimitiveData = loadBoolean(parent, "recordPrimitiveData", recordPrimitiveData);
  }

  public void saveToXml(Element parent) {
    super.saveToXml(parent);

    saveBoolean(parent, "fullGc", fullGc);
    saveBoolean(parent, "onlyRecordedObjects", onlyRecordedObjects);
    saveBoolean(parent, "recordPrimitiveData", recordPrimitiveData);
  }
}

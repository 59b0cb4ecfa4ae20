/*
 * Trigger action that holds the settings for starting the call tracer: a cap and two flags,
 * recordFiltered and resetData. Each setter notifies listeners, and all three values round-trip
 * through attributes of the same names.
 */
package com.zendeno.action;

import org.jdom2.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StartCallTracerAction extends TriggerAction
{
  public static final ActionFactory descriptor = new StartCallTracerDescriptor();

  private int cap;
  private boolean recordFiltered;
  private boolean resetData;

  public StartCallTracerAction()
  {
    super("startCallTracer");

    // The defaults are a cap of 100000, recordFiltered off and resetData on. readSettings keeps
    // any of these whose attribute is missing.
    this.cap = 100000;
    this.recordFiltered = false;
    this.resetData = true;
  }

  public int getCap()
  {
    return cap;
  }

  public void setCap(int cap)
  {
    // The notification carries the old cap, so it is sent before the field is overwritten.
    notifyIntChange("cap", this.cap, cap);
    this.cap = cap;
  }

  public boolean isResetData()
  {
    return resetData;
  }

  public void setResetData(boolean resetData)
  {
    notifyBooleanChange("resetData", this.resetData, resetData);
    this.resetData = resetData;
  }

  public boolean isRecordFiltered()
  {
    return recordFiltered;
  }

  public void setRecordFiltered(boolean recordFiltered)
  {
    notifyBooleanChange("recordFiltered", this.recordFiltered, recordFiltered);
    this.recordFiltered = recordFiltered;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    cap = readInt(e, "cap", cap);
    recordFiltered = readBoolean(e, "recordFiltered", recordFiltered);
    resetData = readBoolean(e, "resetData", resetData);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    writeAttribute(e, "cap", cap);
    writeAttribute(e, "recordFiltered", recordFiltered);
    writeAttribute(e, "resetData", resetData);
  }
}

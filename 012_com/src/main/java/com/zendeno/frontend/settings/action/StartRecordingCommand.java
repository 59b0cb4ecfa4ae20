/*
 * Defines the "startRecording" action on top of FlaggedSettings. It adds a set of data types whose
 * recorded data should be reset. Only types whose supportsReset is true may be queried or changed;
 * the others throw. Per-type flag loading and saving additionally reads and writes a "resetData"
 * attribute for those types.
 */
package com.zendeno.frontend.settings.action;

import java.util.EnumSet;

import org.jdom.Element;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class StartRecordingCommand extends FlaggedSettings {
  public static final ActionDescriptor START_RECORDING_TYPE = new ActionDescriptor() {
    public String getName() {
      return "startRecording";
    }

    public Class<? extends Action2> getActionClass() {
      return StartRecordingCommand.class;
    }
  };

  private EnumSet<DataType> enabledData;


  public StartRecordingCommand() {
    super("startRecording");
    // The set starts empty, so every reset flag is off until set or loaded.
    enabledData = EnumSet.noneOf(DataType.class);
  }

  public boolean isDataEnabled(DataType type) {
    // For example, THREAD or VM_TELEMETRY throws, with the type's label as the message.
    if (!type.supportsReset())
      throw new IllegalArgumentException(type.toString());

    return enabledData.contains(type);
  }

  public void setDataEnabled(DataType type, boolean flag) {
    if (!type.supportsReset())
      throw new IllegalArgumentException(type.toString());

    boolean changed;
    // add and remove report whether the set changed, so enabling CPU twice fires only one event.
    if (flag)
      changed = enabledData.add(type);
    else
      changed = enabledData.remove(type);

    // The event's old value is inferred as !flag, which is accurate only because it fires on an
    // actual change.
    if (changed)
      fireBooleanChange("resetData", !flag, flag);
  }

  protected void loadFlag(Element parent, DataType type) {
    super.loadFlag(parent, type);

    // Loading only adds to the set; a type already enabled stays enabled even when the attribute
    // is false.
    if (type.supportsReset() && getBooleanAttribute(parent, "resetData", false))
      enabledData.add(type);
  }

  protected void saveFlag(Element parent, DataType type) {
    super.saveFlag(parent, type);

    // Types without reset support get no "resetData" attribute at all.
    if (type.supportsReset())
      setBooleanAttribute(parent, "resetData", enabledData.contains(type));
  }
}

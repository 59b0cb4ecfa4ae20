/*
 * Declares the "stopRecording" action and its descriptor. All of its state and persistence come
 * from FlaggedSettings.
 */
package com.zendeno.frontend.settings.action;

import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class StopRecordingCommand extends FlaggedSettings {
  public StopRecordingCommand() {
    super("stopRecording");
  }

  public static final ActionDescriptor STOP_RECORDING_TYPE = new ActionDescriptor() {
    public String getName() {
      return "stopRecording";
    }

    public Class<? extends Action2> getActionClass() {
      return StopRecordingCommand.class;
    }
  };
}

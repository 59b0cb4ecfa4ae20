/*
 * Applies a requested recording state to a ToggleRecordingAction when run, as queued by
 * setRecordingAsync. A real change updates the action, fires RECORD and refreshes the owner's menu
 * bar; an unchanged idle state with forceNotify still fires RECORD.
 */
package com.zendeno.frontend.ui.recording;

class RecordingStateUpdater implements Runnable {

  final boolean newRecording;
  final boolean forceNotify;
  final ToggleRecordingAction owner;

  RecordingStateUpdater(ToggleRecordingAction owner, boolean newRecording, boolean forceNotify) {
    this.owner = owner;
    this.newRecording = newRecording;
    this.forceNotify = forceNotify;
  }

  @Override
  public void run() {
    if (owner.recording == newRecording) {
      if (!newRecording && forceNotify) {
        // toggle the property so listeners are notified although the state is unchanged
        owner.fireRecordChange(false, true);
        // The pair goes false to true and then back, so the property ends as false.
        owner.fireRecordChange(true, false);
      }
    } else {
      boolean oldRecording = owner.recording;
      owner.setRecording(newRecording);
      owner.fireRecordChange(oldRecording, newRecording);
      owner.getOwner().refreshMenuBar();
    }
  }

}

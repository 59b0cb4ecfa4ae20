/*
 * Runnable that AllocationRecordAction queues on the Swing event thread when allocation recording
 * starts. It shows an information dialog about the overhead of recording, linked to a help topic,
 * and then sets the owner's warningShown flag so that later starts skip the dialog.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.settings.HelpTopic;

import javax.swing.JOptionPane;

class AllocationWarningTask implements Runnable {
    final AppFrame dialogParent;
    final AllocationRecordAction owner;

    AllocationWarningTask(AllocationRecordAction owner, AppFrame dialogParent) {
        this.owner = owner;
        this.dialogParent = dialogParent;
    }

    @Override
    public void run() {
        FrontendUtil.showMessage
                (dialogParent,
                        "<html>Allocation call stack recording is useful for checking where objects have been allocated<br>and tracking garbage collection of recorded objects.<br><br>Note that allocation call stack recording <b>produces considerable overhead</b> and should<br>only be enabled if that data is really required.",
                        JOptionPane.INFORMATION_MESSAGE, HelpTopic.RECORD_MEMORY_WARNING);
        // The flag is set only after showMessage returns, so the owner's check in
        // onRecordingChanged stays false until this task has run.
        owner.warningShown = true;
    }
}

/*
 * Toolbar action that asks the profiling session to write an HPROF heap dump of the profiled JVM.
 * When it fires, it first checks that the session controller is communicating and shows a warning
 * if not. It then shows a snapshot dialog, takes the file name from it and hands that name and the
 * live-objects flag to the controller.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FileChooserUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.SaveSnapshotDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SaveHprofAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.loadImage("javacup_16.png");
    private FrontendFrame frontend;
    private SaveSnapshotDialog hprofDialog;

    public SaveHprofAction(FrontendFrame frontend) {
        this.frontend = frontend;
        this.putValue("Name", "Save HPROF snapshot");
        this.putValue("SmallIcon", icon);
        this.putValue("ShortDescription", "Save an HPROF snapshot (Oracle / Sun JRE 1.6+)");

        // The action is created disabled.
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ProfilingSessionController controller = this.frontend.getSessionControl();

        if (!controller.isCommunicating()) {
            FrontendUtil.showMessage(this.frontend.getParentWindow(), "An HPROF snapshot cannot be saved with the profiled JVM.\n\nSaving an HPROF snapshot from ZendeNo requires that the profiled JVM\n" + "is a Oracle JVM with a version of at least 1.6.", 2);
        } else {
            // The dialog is built on first use and then reused, so one instance serves every
            // invocation of this action.
            if (this.hprofDialog == null) {
                this.hprofDialog = new SaveSnapshotDialog(this.frontend);
            }

            this.hprofDialog.setVisible(true);
            if (!this.hprofDialog.isConfirmed()) {
                String title = this.hprofDialog.getDialogTitle();
                // The name is lowercased only for this test. If it lacks the HPROF extension, the
                // extension is appended to the unchanged name, so "Heap" becomes "Heap" followed
                // by that extension.
                if (!title.toLowerCase().endsWith(FileChooserUtils.HPROF.getExtension())) {
                    title = title + FileChooserUtils.HPROF.getExtension();
                }

                controller.requestHprofDump(title, this.hprofDialog.isLiveObjectsOnly());
            }

        }
    }
}

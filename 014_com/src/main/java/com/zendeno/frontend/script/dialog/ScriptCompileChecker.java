/*
 * Asks the session configuration for a compile task, runs it under a progress dialog, and reports
 * whether a compile was started and whether the user chose to cancel. A CompileException opens a
 * reusable error dialog that shows the compiler messages, and leaving that dialog unconfirmed
 * counts as a cancel. Any other failure goes to the generic error dialog and is not treated as a
 * cancel.
 */
package com.zendeno.frontend.script.dialog;

import com.app.ide.script.CompileException;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.ProgressDialogs;
import com.zendeno.attach.AttachPaths;
import com.zendeno.settings.SessionConfig;

import java.awt.Window;
import java.util.concurrent.Callable;

public class ScriptCompileChecker
{
    private Window parentWindow;
    private ErrorDialog errorDialog;

    public ScriptCompileChecker(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    public CompileResult check(SessionConfig config)
    {
        boolean canceled = false;
        boolean compiled = false;

        try {
            // A null task leaves compiled false and shows no progress dialog.
            Callable task = config.readExcludesFile(AttachPaths.getProbeFile());
            if (task != null) {
                // The flag is set before the task runs, so it stays true when the run throws a
                // CompileException.
                compiled = true;
                ProgressDialogs.run(task, "Compiling scripts ...", parentWindow); // NOI18N
            }
        }
        catch (CompileException ex) {
            // The dialog is built on the first failure and reused by later checks on the same
            // instance; only its stack trace text changes from call to call.
            if (errorDialog == null) {
                errorDialog = ErrorDialog.createFor(parentWindow);
                errorDialog.setFooterText("Proceed Anyway");
                errorDialog.setButtonText("Cancel");
                errorDialog.setMessage("One or more scripts in the session do not compile successfully, the error messages are:"); // NOI18N
                errorDialog.setExtraText("The origins of the scripts are annotated before the error messages."); // NOI18N
                errorDialog.setTitle("Script Compilation Error"); // NOI18N
            }

            errorDialog.setStackTrace(ex.getMessage());
            errorDialog.setVisible(true);
            // Closing the dialog without confirming marks the result as canceled. Confirming lets
            // the caller continue despite the errors.
            canceled = !errorDialog.isConfirmed();
        }
        catch (Throwable e) {
            ErrorDialog.showError(e);
        }

        return new CompileResult(canceled, compiled);
    }

    /**
     * Immutable pair of flags. isCompiling returns the compiled flag from check, which is true
     * when a compile task was started.
     */
    public static class CompileResult
    {
        private final boolean canceled;
        private final boolean compiling;

        public CompileResult(boolean canceled, boolean compiling) {
            this.canceled = canceled;
            this.compiling = compiling;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public boolean isCompiling() {
            return compiling;
        }
    }
}

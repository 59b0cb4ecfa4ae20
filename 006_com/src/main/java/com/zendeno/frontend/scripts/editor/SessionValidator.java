/*
 * Compiles all scripts of a session under a wait dialog before it proceeds and tells the caller
 * whether to go on. A null callable means nothing to compile and counts as success. Compilation
 * errors open a reusable error dialog offering to proceed anyway or cancel. Any other failure is
 * shown and does not block.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.scripting.ScriptException;
import com.zendeno.session.Session;

import java.awt.Window;
import java.util.concurrent.Callable;

public class SessionValidator {
    private Window owner;
    private ErrorDialog errorDialog;

    public SessionValidator(Window owner) {
        this.owner = owner;
    }

    /**
     * Returns true to continue and false when the user cancels from the compilation error dialog.
     */
    public boolean checkCompilation(Session session) {
        try {
            Callable compileTask = session.createCallable();
            if (compileTask != null) {
                WaitDialogs.runWaiting(compileTask, "Compiling scripts ...", owner);
            }
        } catch (ScriptException e) {
            // Built once per validator and reused, with only the error text replaced on each
            // failure.
            if (errorDialog == null) {
                errorDialog = ErrorDialog.createFor(owner);
                errorDialog.setFooterText("Proceed Anyway");
                errorDialog.setButtonText("Cancel");
                errorDialog.setMessage("One or more scripts in the session do not compile successfully, the error messages are:");
                errorDialog.setExtraText("The origins of the scripts are annotated before the error messages.");
                errorDialog.setTitle("Script Compilation Error");
            }

            errorDialog.setStackTrace(e.getMessage());
            errorDialog.setVisible(true);

            return !errorDialog.isConfirmed(); // isConfirmed(): the Cancel button was pressed (OkCancelDialog)
        } catch (Throwable t) {
            // Unexpected errors are shown but still fall through to true, so they never stop the
            // caller.
            ErrorDialog.showError(t);
        }

        return true;
    }

}

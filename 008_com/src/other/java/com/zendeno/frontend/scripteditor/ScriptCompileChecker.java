package com.zendeno.frontend.scripteditor;

import com.common.script.compiler.CompileException;
import com.sylanex.widgets.BusyDialogRunner;
import com.sylanex.widgets.ErrorDialog;
import com.zendeno.model.FilterSettings;

import java.awt.Window;
import java.util.concurrent.Callable;

/**
 * Compiles all session scripts behind a busy dialog and lets the user decide whether to go on
 * after compile errors.
 */
public class ScriptCompileChecker {

    private Window owner;
    private ErrorDialog errorDialog;

    public ScriptCompileChecker(Window owner) {
        this.owner = owner;
    }

    public boolean compileAll(FilterSettings settings) {
        try {
            Callable compileWorker = settings.getCompileTask();
            // A null compile task means there is nothing to compile and the check passes.
            if (compileWorker != null) {
                BusyDialogRunner.runWithWait(compileWorker, "Compiling scripts ...", owner);
            }
        } catch (CompileException cex) {
            // The error dialog is built once and reused, only its message changing per failure.
            if (errorDialog == null) {
                errorDialog = ErrorDialog.create(owner);
                errorDialog.setOkButtonText("Proceed Anyway");
                errorDialog.setCancelButtonText("Cancel");
                errorDialog.setMessageHeader("One or more scripts in the session do not compile successfully, the error messages are:");
                errorDialog.setNote("The origins of the scripts are annotated before the error messages.");
                errorDialog.setTitle("Script Compilation Error");
            }
            errorDialog.setMessage(cex.getMessage());
            errorDialog.setVisible(true);
            // Returns false only when the user cancels; "Proceed Anyway" continues despite errors.
            return !errorDialog.wasCancelled();
        } catch (Throwable t) {
            // Unexpected failures are reported but still let the caller proceed.
            ErrorDialog.showUnexpected(t);
        }
        return true;
    }
}

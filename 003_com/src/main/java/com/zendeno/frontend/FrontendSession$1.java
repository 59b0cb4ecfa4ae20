/*
 * Callable that writes a heap dump of an attached JVM to a file and returns true on success or
 * false after showing an error. It dumps either through a HeapDumper chosen for the target or,
 * when none is found, through the JVM's own dumpHeap. It treats a missing output file as failure.
 * Each failure dialog is posted to the event dispatch thread with the active window as its parent,
 * so call can run on a worker thread.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ActiveWindows;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.attach.AgentStartException;
import com.zendeno.attach.AttachedJvm;
import com.zendeno.attach.Attachable;
import com.zendeno.frontend.docker.AttachFailure;
import com.zendeno.frontend.docker.DumpProgressListener;
import com.zendeno.frontend.docker.ErrorReporter;
import com.zendeno.frontend.docker.HeapDumper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;

class FrontendSession$1 implements Callable {
    final AttachedJvm attachedJvm;

    final File dumpFile;

    /**
     * Passed negated as the flag argument of both dumpHeap variants.
     */
    final boolean liveOnly;

    final FrontendSession frontendSession;

    FrontendSession$1(final FrontendSession frontendSession, final AttachedJvm attachedJvm, final File file, final boolean b) {
        this.attachedJvm = attachedJvm;
        this.dumpFile = file;
        this.liveOnly = b;
        Objects.requireNonNull(frontendSession);
        this.frontendSession = frontendSession;
    }

    public Boolean dumpHeapFile() throws Exception {
        try {
            // A null dumper selects the direct dump by path; otherwise the dumper also gets a
            // progress listener tied to the session's parent component.
            HeapDumper heapDumper = HeapDumper.forTarget((Attachable)this.attachedJvm);
            if (heapDumper == null) {
                this.attachedJvm.dumpHeap(this.dumpFile.getPath(), !this.liveOnly);
            } else {
                heapDumper.dumpHeap(this.attachedJvm, this.dumpFile, !this.liveOnly, new DumpProgressListener(frontendSession.getParentComponent()));
            }
            // Success is judged by the file existing afterwards, since a dump can return normally
            // without having written anything.
            if (!this.dumpFile.exists()) {
                this.showHeapDumpError(FrontendMessages.getMessage("error.heap.dump.file.not.created"));
                return false;
            }
        }
        catch (AttachFailure attachFailure) {
            // An AttachFailure is handed to ErrorReporter with no dialog here, and control then
            // reaches the final return true.
            ErrorReporter.report(attachFailure);
        } catch (AgentStartException startException) {
            this.showHeapDumpError(FrontendMessages.getMessage("error.attaching.not.supported") + " " + startException.getMessage());
            return false;
        } catch (IOException ioException) {
            // Access denial is recognized from German or English message text and gets the
            // restart-as-administrator text instead of the raw message.
            boolean accessDenied = ioException.getMessage() != null && (ioException.getMessage().contains("Zugriff verweigert") || ioException.getMessage().contains("Access is denied"));
            String message = accessDenied ? FrontendMessages.getText("error.heap.dump.elevated.process", "It is not possible to attach to an elevated process if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator.") : FrontendMessages.getMessage("error.0", new Object[]{ioException.getMessage()});
            this.showHeapDumpError(message);
            return false;
        } catch (Exception exception) {
            this.showHeapDumpError(FrontendMessages.getMessage("error.0", new Object[]{exception.toString()}));
            return false;
        }
        return true;
    }

    /**
     * The dialog is shown through runOnEdt so Swing is touched only on the event dispatch thread.
     */
    private void showHeapDumpError(final String message) {
        SwingLafUtils.runOnEdt(() -> {
            Dialogs.showMessage(ActiveWindows.getActiveWindow(), FrontendMessages.getMessage("heap.dump.error.alert"), message, 0);
        });
    }

    @Override
    public Object call() throws Exception {
        return this.dumpHeapFile();
    }
}

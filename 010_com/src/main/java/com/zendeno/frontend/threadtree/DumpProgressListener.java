/*
 * Drives a ThrottledProgress while ThreadDumpReader walks the threads of a dump, and collects no
 * data itself. For each visited thread it returns STOP once the progress reports cancellation;
 * otherwise it reports one step and returns CONTINUE. A null progress skips both checks. When the
 * zendeno.slowVirtualThreadDumps property is true, each visit also sleeps 50 ms. Subclasses, such
 * as the one in VirtualThreadNode, call super.visitThread first and obey its STOP before making
 * their own choice.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.core.model.ThreadDumpReader;

public class DumpProgressListener implements ThreadDumpReader.Visitor {
    /**
     * Read once at class load from the zendeno.slowVirtualThreadDumps system property; changing
     * it later has no effect.
     */
    private static final boolean slowDumps = Boolean.getBoolean("zendeno.slowVirtualThreadDumps");

    /**
     * May be null, in which case visitThread neither checks for cancellation nor reports progress.
     */
    private final ThrottledProgress progress;

    public DumpProgressListener(ThrottledProgress progress) {
        this.progress = progress;
    }

    @Override
    public ThreadDumpReader.VisitResult visitThread(int i, long id, String name, Thread.State state, boolean virtual, String mountedOn) {
        if (progress != null) {
            if (progress.isCanceled()) {
                return ThreadDumpReader.VisitResult.STOP;
            }

            progress.reportProgress();
        }

        if (slowDumps) {
            // Artificial delay, enabled by a system property.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep leaves visitThread as an unchecked exception that wraps the
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }

        return ThreadDumpReader.VisitResult.CONTINUE;
    }

    @Override
    public boolean visitStackTrace(int i, long id, String name, Thread.State state, boolean virtual, String mountedOn, StackTraceElement[] stackTraceElements) {
        // Ignores the trace; subclasses that need it override this method.
        return false;
    }

    @Override
    public void visitSummary(int initialGap, int threadsCounted, String dumpType) {

    }
}

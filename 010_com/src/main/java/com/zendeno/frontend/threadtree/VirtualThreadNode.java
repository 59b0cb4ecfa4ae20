/*
 * Tree node for one thread found while walking a dump through ThreadDumpReader. It holds only the
 * thread's id, name, state and virtual flag until its stack is requested. getStackLines returns
 * lines cached by LazyStackNode if there are any. Otherwise it visits the reader's threads with a
 * DumpProgressListener subclass, asks for the trace only of the thread whose id matches, stores it
 * through setStackTrace, and then reads the cache. The sort kind is VIRTUAL_THREAD or THREAD,
 * depending on the virtual flag.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.core.model.ThreadDumpReader;
import com.zendeno.core.model.ThreadStatus;

import java.util.List;

/**
 * A node representing a single Java thread.
 */
public class VirtualThreadNode extends LazyStackNode {
    private final long threadId;
    private final String name;
    private final Thread.State threadState;
    private final boolean virtual;
    private final ThreadDumpReader collector;

    public VirtualThreadNode(long id, String name, Thread.State state, boolean virtual, ThreadDumpReader collector) {
        this.threadId = id;
        // A null name is stored as "", so getDisplayText falls back to the unnamed placeholder
        // through formatWithId.
        this.name = name != null ? name : "";
        this.threadState = state;
        this.virtual = virtual;
        this.collector = collector;
    }

    @Override
    public long getId() {
        return threadId;
    }

    @Override
    public ThreadStatus getState() {
        // state must be non-null, because a switch on null throws NullPointerException. NEW and
        // TERMINATED both map to DEAD, and WAITING and TIMED_WAITING both map to WAITING.
        return switch (threadState) {
            case NEW, TERMINATED -> ThreadStatus.DEAD;
            case RUNNABLE -> ThreadStatus.RUNNABLE;
            case BLOCKED -> ThreadStatus.BLOCKED;
            case WAITING, TIMED_WAITING -> ThreadStatus.WAITING;
        };
    }

    @Override
    public List<String> getStackLines(ThrottledProgress progress) {
        final List<String> cachedLines = getCachedStackLines();
        if (cachedLines != null) {
            return cachedLines;
        }

        // Each cache miss starts a new visit over the reader's threads, which runs until the
        // listener stops it.
        collector.visitThreads(new DumpProgressListener(progress) {
            @Override
            public ThreadDumpReader.VisitResult visitThread(int index, long id, String name, Thread.State state, boolean virtual, String mountedOn) {
                // The base listener runs for every visited thread, not only the match, so progress
                // advances and cancellation is checked across the whole walk.
                if (super.visitThread(index, id, name, state, virtual, mountedOn) == ThreadDumpReader.VisitResult.STOP) {
                    return ThreadDumpReader.VisitResult.STOP;
                }

                // Only the thread with this node's id gets STACK_TRACE; the trace then handed to
                // visitStackTrace is stored through setStackTrace.
                if (threadId == id) {
                    return ThreadDumpReader.VisitResult.STACK_TRACE;
                }

                return ThreadDumpReader.VisitResult.CONTINUE;
            }

            @Override
            public boolean visitStackTrace(int index, long id, String name, Thread.State state, boolean virtual, String mountedOn, StackTraceElement[] stackTraceElements) {
                VirtualThreadNode.this.setStackTrace(stackTraceElements);
                return false;
            }
        });

        // If the walk was canceled or no thread matched, nothing was stored, so this returns
        // whatever the cache holds without a trace.
        return getCachedStackLines();
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public String getDisplayText(boolean styledText) {
        return formatWithId(name, threadId, styledText);
    }

    @Override
    protected NodeKind getKind() {
        return virtual ? NodeKind.VIRTUAL_THREAD : NodeKind.THREAD;
    }
}

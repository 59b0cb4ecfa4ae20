/*
 * Tree node for one dumped thread, sorted with the THREAD kind. Its stack frames and state come
 * straight from the DumpedThread. The label, virtual flag and display text go through the
 * ThreadRecord that the thread resolves against the current snapshot, and each call resolves it
 * again. The constructor stores the thread before running the out-of-memory check, because that
 * check reads the frames through getThreads.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.model.DumpedThread;
import com.zendeno.core.model.NodeRef;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;

import java.util.List;

/**
 * A single tree node representing a single Java thread.
 */
public class ThreadNode extends StackedThreadNode {
    private final DumpedThread thread;

    public ThreadNode(DumpedThread node, ThreadDumpView owner) {
        super(owner);
        this.thread = node;
        detectOutOfMemory();
    }

    @Override
    protected List<NodeRef> getThreads() {
        return thread.getStackFrames();
    }

    @Override
    public ThreadStatus getState() {
        return thread.getState();
    }

    @Override
    public String getLabel() {
        final ThreadRecord threadInfo = getThreadInfo();
        return threadInfo.getThreadName();
    }

    public ThreadRecord getThreadInfo() {
        return thread.getThreadInfo(getSnapshot());
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.THREAD;
    }

    @Override
    public String getDisplayText(boolean styledText) {
        StringBuilder elementText = new StringBuilder();
        appendStackTrace(thread, elementText, styledText);
        return elementText.toString();
    }

    public boolean isVirtual() {
        return getThreadInfo().isVirtual();
    }
}

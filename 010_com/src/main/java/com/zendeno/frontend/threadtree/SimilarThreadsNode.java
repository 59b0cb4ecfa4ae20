/*
 * Tree node for a group of threads that share a stack, represented by the first DumpedThread in
 * the list. The label, display text and stack frames all come from that first thread. The display
 * text adds a count of the other threads, and getThreadNames lists their names. The state is
 * computed once in the constructor: it is the state every thread shares, or null when they differ.
 * The out-of-memory check then runs on the first thread's frames.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.model.DumpedThread;
import com.zendeno.core.model.NodeRef;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendSnapshot;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;

import java.util.List;

/**
 * Represents a set of similar threads.
 */
public class SimilarThreadsNode extends StackedThreadNode implements ThreadNameSource {
    private final List<DumpedThread> threads;
    private final ThreadStatus state;

    /**
     * similarNodes must not be empty, since getFirst throws NoSuchElementException on an empty
     * list. The field is assigned before resolveState and detectOutOfMemory because both read it.
     */
    public SimilarThreadsNode(List<DumpedThread> similarNodes, ThreadDumpView owner) {
        super(owner);
        this.threads = similarNodes;
        state = resolveState();
        detectOutOfMemory();
    }

    @Override
    public List<String> getThreadNames() {
        // Provide names of the "similar" threads
        final FrontendSnapshot snapshot = ((Frontend) getOwner().getContext()).getSnapshot();
        // skip(1) leaves out the first thread, whose name is already the node's label, so a group
        // of 4 threads yields 3 names.
        return threads.stream().skip(1).map(node -> {
            final ThreadRecord threadInfo = node.getThreadInfo(snapshot);
            return threadInfo.getThreadName();
        }).toList();
    }

    @Override
    public ThreadStatus getState() {
        return state;
    }

    @Override
    protected List<NodeRef> getThreads() {
        return threads.getFirst().getStackFrames();
    }

    /**
     * Returns the common state of all node's children, or null if there isn't one.
     */
    private ThreadStatus resolveState() {
        // Enum states are compared by identity. For RUNNABLE, RUNNABLE, WAITING the loop returns
        // null at index 2, and a one-thread list returns that thread's state.
        ThreadStatus commonState = ((DumpedThread) threads.getFirst()).getState();
        for (int i = 1; i < threads.size(); i++) {
            final DumpedThread node = (DumpedThread) threads.get(i);
            if (node.getState() != commonState) {
                return null;
            }
        }
        return commonState;
    }

    @Override
    public String getLabel() {
        final DumpedThread threadNode = (DumpedThread) threads.getFirst();
        return threadNode.getThreadInfo(getSnapshot()).getThreadName();
    }

    @Override
    public String getDisplayText(boolean styledText) {
        StringBuilder elementText = new StringBuilder();
        appendStackTrace((DumpedThread) threads.getFirst(), elementText, styledText);
        // The first thread is the one displayed, so a group of 4 threads passes 3 into the
        // message.
        final int similarThreadCount = threads.size() - 1;
        elementText.append(" [").append(Messages2.getString("and.0.similar.threads.2", similarThreadCount)).append("]");
        return elementText.toString();
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.GROUPED_THREAD;
    }
}

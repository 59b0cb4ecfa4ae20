/*
 * Shared base for tree nodes whose content is one thread's stack. Subclasses supply the frames
 * through getThreads, and this class formats them with StackTraceFormatter against the Frontend
 * snapshot, reached through the owning view's context: styled for getStackLines, plain for
 * getPlainStackLines. It also writes a thread's text through ThreadTreeCellRenderer using the
 * frontend's display options. Subclass constructors call detectOutOfMemory after setting their own
 * fields, because it reads getThreads.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.core.data.Snapshot;
import com.zendeno.core.model.DumpedThread;
import com.zendeno.core.model.NodeInfo;
import com.zendeno.core.model.NodeRef;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendSnapshot;
import com.zendeno.frontend.threads.ThreadTreeCellRenderer;
import com.zendeno.frontend.views.common.StackTraceFormatter;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for nodes which represent one or more threads by stacking their traces.
 */
public abstract class StackedThreadNode extends StateNode {
    private final ThreadDumpView owner;
    /**
     * Stays false unless a subclass constructor calls detectOutOfMemory and the check matches.
     */
    private boolean outOfMemory;

    public StackedThreadNode(ThreadDumpView owner) {
        this.owner = owner;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    protected ThreadDumpView getOwner() {
        return owner;
    }

    protected Snapshot getSnapshot() {
        return ((Frontend) getOwner().getContext()).getSnapshot();
    }

    protected void appendStackTrace(DumpedThread similarThread, StringBuilder elementText, boolean styledText) {
        final ThreadRecord threadInfo = similarThread.getThreadInfo(getSnapshot());
        ThreadTreeCellRenderer.appendThreadText(threadInfo, false, ((Frontend) getOwner().getContext()).getSettings().getDisplayOptions(), styledText, elementText);
    }

    @Override
    public List<String> getStackLines(ThrottledProgress progress) {
        // Always builds styled lines.
        return buildStackLines(false);
    }

    protected abstract List<NodeRef> getThreads();

    /**
     * Must run after the subclass holds the data that getThreads reads. It returns quietly,
     * leaving the flag unchanged, when there are no frames, when the first frame's node id is not
     * in the snapshot, or when that node has no NodeInfo.
     */
    protected void detectOutOfMemory() {
        final List<NodeRef> threads = getThreads();
        if (threads == null || threads.isEmpty()) {
            return;
        }

        final FrontendSnapshot snapshot = ((Frontend) getOwner().getContext()).getSnapshot();

        final NodeRef firstTrace = threads.getFirst();
        final TreeTarget node = snapshot.getNode(firstTrace.getNodeId());
        if (node == null) {
            return;
        }

        final NodeInfo method = node.getNodeInfo();
        if (method == null) {
            return;
        }

        // Matches only when the first frame is the <init> method, that is the constructor, of
        // java.lang.OutOfMemoryError.
        if (method.getClassName().equals(OutOfMemoryError.class.getName()) && node.getMethodName().equals("<init>")) {
            outOfMemory = true;
        }
    }

    public List<String> getPlainStackLines() {
        return buildStackLines(true);
    }

    /**
     * Builds a list of stack trace lines.
     */
    private List<String> buildStackLines(boolean plainText) {
        // Produces one formatted string per frame, in getThreads order. plainText true asks
        // StackTraceFormatter for unstyled output, and false asks for styled output.
        final List<NodeRef> stackTraces = getThreads();
        List<String> stackTracesArray = new ArrayList<String>();
        for (NodeRef nodeRef : stackTraces) {
            stackTracesArray.add(StackTraceFormatter.format(nodeRef, !plainText, ((Frontend) getOwner().getContext()).getSnapshot()));
        }
        return stackTracesArray;
    }
}

/*
 * Tree node for one thread in a thread dump. Its children, state and display text come from the
 * dump it holds, and its thread details are looked up in that dump by the node's thread id.
 */
package com.zendeno.frontend.threads.tree;

import com.zendeno.core.threads.ThreadDump;
import com.zendeno.core.threads.ThreadEntry;
import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.core.threads.ThreadStateInfo;
import com.zendeno.frontend.views.threads.ThreadsPanel;

import java.util.List;

public class ThreadNode extends ThreadStateNode {

    private final ThreadDump dump;

    public ThreadNode(ThreadDump dump, ThreadsPanel parent) {
        super(parent);
        this.dump = dump;
        // init() is called only after the dump is assigned, so any override it reaches already
        // sees a non-null dump.
        init();
    }

    @Override
    protected List<ThreadEntry> getChildren() {
        return dump.getChildren();
    }

    @Override
    public ThreadStateInfo getStatus() {
        return dump.getStateInfo();
    }

    @Override
    public String getThreadName2() {
        return getThreadInfo().getThreadName();
    }

    public ThreadInfo getThreadInfo() {
        return dump.getThreadInfo(getThreadId());
    }

    @Override
    protected TreeNode2.NodeKind getKind() {
        return TreeNode2.NodeKind.THREAD;
    }

    @Override
    public String getDisplayText(boolean formatted) {
        StringBuilder sb = new StringBuilder();
        // Passes formatted through to the inherited dump helper. The tree renderer asks for
        // formatted text and feeds it to a styled label.
        dump(dump, sb, formatted);
        return sb.toString();
    }

    public boolean isDaemon() {
        return getThreadInfo().isDaemon();
    }
}

/*
 * Container row for one thread id. It counts through incrementCount and filters links whose to-id
 * is the thread id.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.TracerView;
import com.zendeno.frontend.calltree.filter.NodeFilter;
import com.zendeno.frontend.calltree.filter.NodeIdFilter;

import javax.swing.Icon;

public class ThreadNode extends ContainerNode implements CountedNode {
    /**
     * Loaded once when the class initializes and shared by every thread row.
     */
    public static final Icon ICON = FrontendUtil.loadImage("threads_16.png");

    private TracerView owner;
    private Long threadId;
    private int count;

    public ThreadNode(Long threadId, Long key, TracerView owner) {
        super(key);
        this.owner = owner;
        this.threadId = threadId;
    }

    public Long getThreadId() {
        return threadId;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void incrementCount() {
        ++count;
    }

    /**
     * Looks the thread id up in the session view's property map on every call, so a thread entry
     * added later is picked up. Without an entry the label is a fixed placeholder. The owner's
     * session must be a FrontendFrame.
     */
    @Override
    public String getLabel() {
        ThreadInfo2 threadInfo = (ThreadInfo2)((FrontendFrame)owner.getSession()).getSessionView().getPropertyMap().get(threadId);
        if (threadInfo == null) return "<Unknown thread>";
        return threadInfo.getThreadName();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public NodeFilter getFilter() {
        return new NodeIdFilter(threadId);
    }
}

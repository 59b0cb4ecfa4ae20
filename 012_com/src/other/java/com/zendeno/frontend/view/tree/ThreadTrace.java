/*
 * Tree node for one thread. Its label is the thread name looked up in the view's session data, its
 * second column shows a separately incremented counter, and its filter matches records whose start
 * value equals the thread id.
 */
package com.zendeno.frontend.view.tree;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.calltracer.CallTracerView;
import com.zendeno.frontend.view.filter.FrameIdFilter;
import com.zendeno.frontend.view.filter.TraceFilter;

import javax.swing.Icon;

/**
 * A node in the call trace tree representing a thread.
 */
public class ThreadTrace extends ParentNode implements Countable{
    public static final Icon threadIcon = FrontendUtil.loadImage("threads_16.png");
    private CallTracerView view;
    private Long threadId;
    private int count;

    public ThreadTrace(Long threadId, Long rowId, CallTracerView view){
        super(rowId);
        this.view = view;
        this.threadId = threadId;
    }

    public Long getThreadId(){
        return threadId;
    }

    public int getCount(){
        return count;
    }

    /**
     * Increments the {@link #count} value for this thread node.
     */
    public void increment(){
        ++count;
    }

    public String getLabel(){
        // The lookup runs on every call rather than being cached, so a thread record added later
        // is found; if no record exists for the id, a placeholder label is returned.
        ThreadRecord record = (ThreadRecord)view.getSession().getData().getThreads().get(threadId);
        if (record == null){
            return "<Unknown thread>";
        }
        return record.getThreadName();
    }

    public Icon getIcon(){
        return threadIcon;
    }

    public TraceFilter createFilter(){
        // The Long id is unboxed to long here, so it must not be null.
        return new FrameIdFilter(threadId);
    }
}

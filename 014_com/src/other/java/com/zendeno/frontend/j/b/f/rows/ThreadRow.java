/*
 * Group row for one thread, keeping its own counter and filtering records by thread id. Its label
 * is resolved from the session's thread lookup on every call.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltrace.CallTracerView;
import com.zendeno.frontend.j.b.f.filter.RecordFilter;
import com.zendeno.frontend.j.b.f.filter.ThreadIdFilter;

import javax.swing.Icon;

public class ThreadRow extends GroupRow implements HasCount {
    /**
     * Loaded once and shared by all thread rows.
     */
    public static final Icon ICON = IconLoader.loadIcon("threads_16.png");

    private CallTracerView view;
    private long threadId;
    private int count;

    public ThreadRow(long threadId, Long id, CallTracerView view) {
        super(id);
        this.view = view;
        this.threadId = threadId;
    }

    public long getThreadId() {
        return threadId;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void increment() {
        // The counter is separate from the children, and column 1 shows this value.
        ++count;
    }

    @Override
    public String getLabel() {
        SessionFrame frame = (SessionFrame) view.getSessionWindow();
        // The name is looked up on every call, so it reflects the lookup's current content; an
        // unknown id shows a placeholder label.
        ThreadInfo2 ti = (ThreadInfo2) frame.getMainPanel().getThreadLookup().get(threadId);
        return ti == null ? "<Unknown thread>" : ti.getThreadName();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public RecordFilter createFilter() {
        // The filter selects every record on this thread, by thread id.
        return new ThreadIdFilter(threadId);
    }
}

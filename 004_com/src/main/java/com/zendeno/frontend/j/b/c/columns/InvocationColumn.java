/*
 * Column over method nodes that shows a node's count only while the session's profiling mode is
 * instrumentation. In any other mode the cell value is null, so the column shows its "n/a" empty
 * text. The titles switch between invocation and event wording by the count source's thread status
 * selection, but they are set only in updateHeaders, so they show the selection as of the last
 * call.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.config.profiling.ProfilingMode;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ColumnValueType;
import com.zendeno.frontend.views.calls.graph.MethodTreeView;
import com.zendeno.frontend.views.calls.graph.ViewSettings;
import com.zendeno.integrations.data.MethodNode;

public class InvocationColumn extends MethodTreeColumn {
    private ViewSettings.CountSource countSource;

    public InvocationColumn(ViewSettings.CountSource countSource, MethodTreeView tree) {
        // The empty title given to the base class is replaced by updateHeaders below, which can
        // only run after countSource is stored.
        super("", tree);
        this.countSource = countSource;
        updateHeaders();
    }

    @Override
    public Object getCellValue(MethodNode<FrameRef> node) {
        ProfilingMode profilingMode = getFrontend().getSessionSettings().getProfilingMode();
        // The mode is read again on every cell request, so a mode change shows up on the next call
        // without rebuilding the column.
        if (profilingMode != ProfilingMode.INSTRUMENTATION) {
            return null;
        } else {
            return node.getCount();
        }
    }

    @Override
    protected ColumnValueType getValueType() {
        return ColumnValueType.INTEGER_NUMBER;
    }

    @Override
    protected int getPreferredWidth() {
        return 70;
    }

    @Override
    protected int getWeight() {
        return 2;
    }

    @Override
    protected String getEmptyText() {
        return "n/a";
    }

    public void updateHeaders() {
        // The short and full titles are always switched together, so both name the same kind of
        // count.
        if (countSource.getThreadStatusSelection().isInvocationBased()) {
            setShortTitle(FrontendMessages.getMessage("invocations.short.column"));
            setTitle(FrontendMessages.getMessage("invocations.column"));
        } else {
            setShortTitle(FrontendMessages.getMessage("events.short.column"));
            setTitle(FrontendMessages.getMessage("events.column"));
        }
    }
}

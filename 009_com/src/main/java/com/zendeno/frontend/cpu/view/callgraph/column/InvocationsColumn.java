/*
 * Provides the call tree column for node counts. A cell holds a number only when the session
 * records by instrumentation. The header key and label depend on the thread status selection in
 * the shared options. The header shows that selection as it stood at the most recent call to
 * updateColumnTitles, which the constructor makes once.
 */
package com.zendeno.frontend.cpu.view.callgraph.column;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.source.recording.RecordingMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeOptions;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeView;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.integrations.data.MethodNode;

public class InvocationsColumn extends AbstractTreeColumn
{
    private MethodTreeOptions.Options options;

    public InvocationsColumn(MethodTreeOptions.Options options, MethodTreeView view)
    {
        // The name passed to the superclass is empty because updateColumnTitles sets the real key
        // and label. That call must come after options is assigned, since it reads options.
        super("", view);
        this.options = options;
        updateColumnTitles();
    }

    @Override
    public Object getValue(MethodNode<MethodDescriptor2> row)
    {
        // Any mode other than instrumentation yields null, so the cell holds no count in those
        // sessions.
        if (getSessionData().getSessionSettings().getRecordingMode() != RecordingMode.INSTRUMENTATION)
            return null;
        return row.getCount();
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 70;
    }

    @Override
    protected int getRowFactor()
    {
        return 2;
    }

    @Override
    protected String getEmptyText()
    {
        return "n/a"; 
    }

    public void updateColumnTitles()
    {
        // A runnable selection titles the column as invocations. Every other selection titles it
        // as events. Each branch sets both the short key and the longer label.
        if (options.getThreadStatusSelection().isRunnable())
        {
            setKey(CpuMessages.getString("invocations.short.column"));
            setLabel(FrontendMessages.getMessage("invocations.column")); 
        } else
        {
            setKey(CpuMessages.getString("events.short.column")); 
            setLabel(FrontendMessages.getMessage("events.column")); 
        }
    }
}

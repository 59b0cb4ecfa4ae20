package com.zendeno.frontend.cpu.view.callgraph.column;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.cpu.view.callgraph.MethodTreeView;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.integrations.data.MethodNode;

/**
 * Base class for tree columns.
 */
public abstract class AbstractTreeColumn extends Column<MethodNode<MethodDescriptor2>>
{
    private MethodTreeView view;

    /**
     * Calls init here, since shouldInit returns false and the base constructor skips it; subclass
     * fields are not yet set when init runs.
     */
    protected AbstractTreeColumn(String name, MethodTreeView view)
    {
        super(name);
        this.view = view;
        init();
    }

    @Override
    protected boolean shouldInit()
    {
        return false;
    }

    protected MethodTreeView getView()
    {
        return view;
    }

    protected FrontendFrame getSessionData()
    {
        // Casts the context's main frame to FrontendFrame, so it throws if the context holds another
        // frame type.
        return (FrontendFrame) view.getContext().getMainFrame();
    }
}

/*
 * Base column definition for probe tables with TreeEntry rows; it keeps the table view it belongs
 * to. isAutoInitialized returns false, and the constructor calls initialize() itself only after
 * storing the provider, so subclasses can use getProvider during initialization.
 */
package com.zendeno.frontend.tree.probe;

import com.zendeno.core.tree.TreeEntry;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.AbstractTableView;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.views.calltree.probe.ProbeViewContext;

public abstract class AbstractProbeTable extends ColumnDefinition<TreeEntry>
{
    private AbstractTableView<FrontendSession, TreeEntry, ProbeViewContext> provider;

    public AbstractProbeTable(String taskName, AbstractTableView<FrontendSession, TreeEntry, ProbeViewContext> provider)
    {
        super(taskName);
        this.provider = provider;
        initialize();
    }

    @Override
    protected boolean isAutoInitialized()
    {
        return false;
    }

    protected AbstractTableView<FrontendSession, TreeEntry, ProbeViewContext> getProvider()
    {
        return provider;
    }
}

/*
 * MBean tab labelled "Operations" with the operations icon; its content view is an OperationsTable
 * over the host's view, and its tab id is shared with OperationsColumnSet.
 */
package com.zendeno.frontend.mbean.operation;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.view.GraphContainer;
import com.zendeno.frontend.views.jmx.mbean.MBeanTab;
import com.zendeno.frontend.views.jmx.mbean.MBeanTabHost;

import javax.swing.Action;

public class OperationsTab extends MBeanTab {
    public static final String TAB_ID = "operations";

    /**
     * Loaded once when the class is loaded and shared by all tabs.
     */
    private static final Object ICON = DialogUtil.loadIcon("mbean_operations_16.png");

    public OperationsTab(MBeanTabHost ctx)
    {
        super(ctx, TAB_ID);

        putValue(Action.NAME, "Operations");
        putValue(Action.SMALL_ICON, ICON);
    }

    protected OperationsTable createTable()
    {
        return new OperationsTable(getView());
    }

    @Override
    protected GraphContainer createContentView()
    {
        return createTable();
    }
}

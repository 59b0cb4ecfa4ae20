/*
 * Integer column that shows a method node's invocation count, but only while the frontend
 * settings' probe mode is instrumentation. Under any other mode the cell value is null. Its short
 * and long titles switch between invocation and event wording, following the thread status
 * selection in the column options.
 */
package com.zendeno.frontend.j.b.c.columns;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.shared.view.table.ColumnType;
import com.zendeno.frontend.callgraph.TreeOptions;
import com.zendeno.frontend.callgraph.TreeView;
import com.zendeno.integrations.data.MethodNode;

public class InvocationsColumn extends AbstractColumn {
    private TreeOptions.ColumnOptions options;

    public InvocationsColumn(TreeOptions.ColumnOptions options, TreeView view) {
        super("", view);
        this.options = options;

        // The titles depend on options, so they are set only after the options field has been
        // assigned above.
        initTitles();
    }

    @Override
    public Object getCellValue(MethodNode<MethodDescriptor2> node) {
        // The probe mode is read again for every cell, so a change in the settings applies to the
        // next value requested without rebuilding the column.
        MethodCallRecordingType probeMode = ((FrontendContext) getView().getParentView().getFrontend()).getSettings().getProbeMode();
        // invocation counts are only available with instrumentation
        if (probeMode != MethodCallRecordingType.INSTRUMENTATION) {
            return null;
        }
        return node.getCount();
    }

    @Override
    protected ColumnType getDataType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getPreferredWidth() {
        return 70;
    }

    @Override
    protected int getAlignment() {
        return 2;
    }

    @Override
    protected String getEmptyText() {
        return "n/a";
    }

    /**
     * Sets both titles together: with the thread status selection on, the result is
     * "Inv."/"Invocations", otherwise "Evt."/"Events".
     */
    public void initTitles() {
        if (options.getThreadStatusSelection().isSelected()) {
            setShortTitle("Inv.");
            setTitle("Invocations");
        } else {
            setShortTitle("Evt.");
            setTitle("Events");
        }
    }
}

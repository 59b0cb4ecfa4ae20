/*
 * Base class for call-graph table columns whose rows are MethodNode values. It keeps the
 * GraphModel for subclasses, marks every column as not sortable, and reaches the FrontendContext
 * through the model's view.
 */
package com.zendeno.frontend.callgraph.columns;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.cpu.advanced.callgraph.GraphModel;
import com.zendeno.integrations.data.MethodNode;

public abstract class AbstractGraphColumn extends ColumnBase<MethodNode<MethodDescriptor2>> {

    private GraphModel graphModel;

    protected AbstractGraphColumn(String title, GraphModel graphModel) {
        super(title);
        this.graphModel = graphModel;
        // Runs during construction, after graphModel is set but before any subclass constructor
        // body, so subclass fields are still unset if this reaches overridden methods.
        initColumn();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    protected GraphModel getGraphModel() {
        return graphModel;
    }

    protected FrontendContext getApplication() {
        // The cast requires the view's context to be a FrontendContext.
        return (FrontendContext) graphModel.getView().getContext();
    }

}

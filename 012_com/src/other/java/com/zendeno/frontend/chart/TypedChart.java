package com.zendeno.frontend.chart;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.view.graph.chart.support.SupportHelper;

/**
 * General class of a typed chart.
 */
public abstract class TypedChart<M extends GraphModel, V extends GraphBase> extends GraphView<M, V> {

    /** the support helper for the shown chart. */
    private SupportHelper supportHelper;

    /**
     * Class constructor.
     *
     * @param tabbedView the parent tabbed view for sub views.
     */
    public TypedChart(AbstractTabbedView<M> tabbedView) {
        super(tabbedView);
    }

    /**
     * Class constructor.
     *
     * @param tabbedView the parent tabbed view for sub views.
     * @param viewContext the view coordinator for this view.
     */
    public TypedChart(AbstractTabbedView<M> tabbedView, ViewContext<M> viewContext) {
        super(tabbedView, viewContext);
    }

    /**
     * {@inheritDoc} Also creates the support helper.
     */
    protected void initZoomActions() {
        super.initZoomActions();

        // The helper is created after the superclass zoom actions, and stays null until this
        // method runs.
        supportHelper = new SupportHelper(this);
    }

    /**
     * {@inheritDoc} <p/> Refreshes the graph and updates its data set.
     */
    public void refreshData() {
        ((GraphBase)getGraph()).refreshGraph();
        ((GraphBase)getGraph()).getDataSet().update();
    }

    /**
     * Return the support helper for this chart.
     *
     * @return the support helper for this chart.
     */
    public SupportHelper getSupportHelper() {
        return supportHelper;
    }

    /**
     * {@inheritDoc}
     */
    protected BookmarkMenu createPopupMenu() {
        // The popup menu is a GraphMenuBase, not a GraphPopupMenu.
        return new GraphMenuBase(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isZoomable() {
        // Typed charts are never zoomable.
        return false;
    }
}

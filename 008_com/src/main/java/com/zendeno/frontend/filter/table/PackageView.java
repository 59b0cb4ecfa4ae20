/*
 * Table view titled "Packages" whose model is a PackageModel built from this view and its current
 * left and right column types.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.cardviews.ToolbarCardPanel;
import com.zendeno.frontend.window.common.cardviews.toolbar.ChartToolbar;

/**
 * Table view that lists packages.
 */
public class PackageView extends MeasuredView<PackageModel> {
    public PackageView(ToolbarCardPanel<MainWindow> provider, ChartToolbar toolbar,
                       ColumnType leftType, ColumnType rightType, boolean showRight) {
        // Forwards the caller's showRight flag, unlike ClassView, which passes false.
        super(provider, toolbar, leftType, rightType, showRight);
    }

    public PackageView(AbstractView provider, ColumnType leftType, ColumnType rightType) {
        // Built from an AbstractView with no toolbar; the showRight value is left to the
        // superclass.
        super(provider, leftType, rightType);
    }

    @Override
    protected PackageModel createModel() {
        return new PackageModel(this, getLeftType(), getRightType());
    }

    @Override
    protected String getTitle() {
        return "Packages";
    }
}

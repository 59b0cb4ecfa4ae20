/*
 * Table view titled "Classes" whose model is a ClassModel built from this view and its current
 * left and right column types.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.AbstractView;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.cardviews.ToolbarCardPanel;
import com.zendeno.frontend.window.common.cardviews.toolbar.ChartToolbar;

/**
 * @see ClassModel
 */
public class ClassView extends MeasuredView<ClassModel> {
    public ClassView(ToolbarCardPanel<MainWindow> provider, ChartToolbar toolbar,
                     ColumnType leftType, ColumnType rightType) {
        // The last superclass argument is fixed at false here, while PackageView forwards the
        // caller's showRight flag.
        super(provider, toolbar, leftType, rightType, false);
    }

    public ClassView(AbstractView provider, ColumnType leftType, ColumnType rightType) {
        super(provider, leftType, rightType);
    }

    @Override
    protected ClassModel createModel() {
        return new ClassModel(this, getLeftType(), getRightType());
    }

    @Override
    protected String getTitle() {
        return "Classes";
    }
}

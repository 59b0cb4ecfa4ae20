/*
 * Comparison model that supplies a profile view as its content view and builds that view's rows by
 * comparing the root nodes of its left and right contexts.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.ComparisonBase;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.settings.view.AbstractSignatureSettings;

import java.util.List;

public abstract class ScopedTableModel extends ComparisonBase {

    protected ScopedTableModel(ComparisonData model, ComparisonFrame dataFilter) {
        super(model, dataFilter);
    }

    protected abstract CallTreeViewBase createProfileView();

    public List<? extends DiffView> buildRows(CallTreeViewBase view) {
        if (getLeftContext() == null) {
            // Without a left context, null is returned and the right context is not consulted.
            return null;
        }
        AbstractSignatureSettings settings = view.getSignatureSettings();
        // The view's show-common-only setting is passed through to compare.
        return compare(getLeftContext().getRootNode(), getRightContext().getRootNode(), settings.isShowCommonOnly());
    }

    @Override
    protected BasePanel createContentView() {
        return createProfileView();
    }
}

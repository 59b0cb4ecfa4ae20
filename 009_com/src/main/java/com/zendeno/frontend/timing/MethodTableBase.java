/*
 * Abstract statistics view that feeds merged timing rows to its table panel and hands a newly
 * created panel to export.
 */
package com.zendeno.frontend.timing;

import com.zendeno.config.view.AbstractSignatureSettings;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.comparison.view.ViewContext;
import com.zendeno.frontend.comparison.view.result.StatsView;
import com.zendeno.frontend.stacktrace.ExportableView;

import java.util.List;

public abstract class MethodTableBase extends StatsView {
    protected MethodTableBase(ViewContext cas, CommandFileHandler handler) {
        super(cas, handler);
    }

    abstract protected OwnerTreeModel createRoot();

    public List<? extends TimingRow> buildRows(OwnerTreeModel trc) {
        // Returns null, not an empty list, while no primary results are loaded.
        if (primaryResults() == null) return null;

        // The panel's signature settings supply the difference flag passed to mergeRows along with
        // the primary and base rows.
        AbstractSignatureSettings mvs = trc.refreshItems();
        return mergeRows(
            primaryResults().getRows(), baseResults().getRows(), mvs.isDifferenceDisplayed()
        );
    }

    @Override
    protected ExportableView getExportable() {
        return createRoot();
    }
}

/*
 * Fallback view column for the comparison window. It accepts every panel, supplies no hint, icon
 * or tooltip action, and declares no fields of its own.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.widgets.TitledPanel;
import com.zendeno.frontend.widgets.ViewColumn;

import javax.swing.Icon;

public class ComparisonDefaultAdapter extends ViewColumn<AnalysisHost> {
    @Override
    public boolean accepts(TitledPanel<AnalysisHost> panel) {
        return true;
    }

    @Override
    public String getHint(AnalysisHost analysisHost, String searchText) {
        return null;
    }

    @Override
    public Icon getIcon(AnalysisHost analysisHost) {
        return null;
    }

    @Override
    public ToolbarAction getTooltipAction(AnalysisHost analysisHost) {
        return null;
    }

    /**
     * Returns the same instance rather than a clone, since there is no per-copy state to
     * duplicate.
     */
    @Override
    public ViewColumn<AnalysisHost> copy() {
        return this;
    }
}

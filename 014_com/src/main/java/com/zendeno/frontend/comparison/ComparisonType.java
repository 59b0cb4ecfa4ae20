/*
 * View column that accepts a panel only once its window holds at least one comparison. It offers a
 * fixed hint text with a disabled-snapshots icon and no tooltip action.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.TitledPanel;
import com.zendeno.frontend.widgets.ViewColumn;

import javax.swing.Icon;

public class ComparisonType extends ViewColumn<AnalysisHost> {
    private static final Icon hintIcon = IconLoader.loadImage("snapshots_disabled_24.png");

    @Override
    public boolean accepts(TitledPanel<AnalysisHost> panel) {
        // With zero comparisons this returns false, so the panel is not accepted.
        int snapshots = panel.getFrame().getSnapshotManager().getComparisons().size();
        return snapshots > 0;
    }

    @Override
    public String getHint(AnalysisHost analysisHost, String searchText) {
        return "Please select snapshots on the left and create a comparison";
    }

    @Override
    public Icon getIcon(AnalysisHost analysisHost) {
        return hintIcon;
    }

    @Override
    public ToolbarAction getTooltipAction(AnalysisHost analysisHost) {
        return null;
    }

    @Override
    public ViewColumn<AnalysisHost> copy() {
        // Returns a shallow clone, or null if cloning is refused.
        try {
            return (ComparisonType)clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}

/*
 * Empty-state context for the comparison window. It reports the view as available only while the
 * window's comparison list holds a tab. Otherwise it offers a fixed prompt, a disabled-snapshots
 * icon and no toolbar action. The GraphModel methods cast their argument to ComparisonWindow and
 * forward to the typed methods, so any other model type fails with ClassCastException.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.ViewContext;

import javax.swing.Icon;

public class ComparisonEmptyState extends ViewContext {
    private static final Icon EMPTY_ICON = FrontendUtil.loadImage("snapshots_disabled_24.png");

    public boolean hasComparisons(ComparisonWindow container) {
        return container.getModel().getComparisonList().size() > 0;
    }

    public String getEmptyMessage(ComparisonWindow container) {
        return "Please select snapshots on the left and create a comparison";
    }

    public Icon getEmptyIcon(ComparisonWindow container) {
        return EMPTY_ICON;
    }

    public ToolbarAction getEmptyAction(ComparisonWindow container) {
        return null;
    }

    /**
     * Returns the result of clone, or null when cloning is refused with
     * CloneNotSupportedException.
     */
    public ViewContext<ComparisonWindow> copy() {
        try {
            return (ComparisonEmptyState)this.clone();
        }
        catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    public ToolbarAction getAction(GraphModel model) {
        return getEmptyAction((ComparisonWindow)model);
    }

    public Icon getIcon(GraphModel model) {
        return getEmptyIcon((ComparisonWindow)model);
    }

    public String getUnavailableMessage(GraphModel model) {
        return getEmptyMessage((ComparisonWindow)model);
    }

    public boolean isAvailable(GraphModel model) {
        return hasComparisons((ComparisonWindow)model);
    }
}

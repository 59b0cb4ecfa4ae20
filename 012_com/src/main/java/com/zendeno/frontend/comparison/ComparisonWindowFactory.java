/*
 * Supplies the view context for comparison windows: it always reports itself as available, gives
 * no description, icon or help action, and returns itself as its own base.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.view.ViewContext;

import javax.swing.Icon;

public class ComparisonWindowFactory extends ViewContext<ComparisonWindow> {

    public boolean isAvailable(ComparisonWindow context) {
        return true;
    }

    public String getDescription(ComparisonWindow context) {
        return null;
    }

    public Icon getIcon(ComparisonWindow context) {
        return null;
    }

    public ToolbarAction getHelp(ComparisonWindow context) {
        return null;
    }

    /**
     * There is no separate base context, so this factory answers as its own base.
     */
    public ViewContext<ComparisonWindow> getBase() {
        return this;
    }
}

/*
 * Supplies a filter panel for package names that always reports class support and shows localized
 * hint text followed by a help link. applyFilterText pairs the entered text with the currently
 * selected editor filter in a ModeResolver. It then hands that resolver to the subclass's
 * applyFilter, which decides what the filter means for its view.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

public abstract class PackageViewFilterPanel<F extends FrameSession> extends ViewFilterPanel<F> {
    private static final String helpTarget = "zendeno.cpu";

    protected PackageViewFilterPanel(F viewer) {
        super(viewer);
    }

    protected abstract void applyFilter(ModeResolver resolver);

    @Override
    protected boolean supportsClasses() {
        return true;
    }

    @Override
    protected String getHintText() {
        return FrontendMessages.getText(
                "package.view.filter",
                "Enter package names separated by commas. Exclude packages by prefixing them with a minus sign."+
                "<p>Example: <tt>com.mycorp.,-com.mycorp.excluded</tt></p>"+
                "<p>You can use the wildcards * and ?.</p>") + TreeEditSupport.createLink(
                        FrontendMessages.getMessage("call.tree.filters.more"),
                        helpTarget);
    }

    protected static final String hintLabel = FrontendMessages.getMessage(
            "call.tree.view.filters.hint.label");

    /**
     * Runs whenever the base panel commits or sets text. The resolver combines the raw comma list
     * with the mode from getSelectedFilter.
     */
    protected final void applyFilterText(final String s) {
        ModeResolver resolver = new ModeResolver(s, getSelectedFilter());
        applyFilter(resolver);
    }
}

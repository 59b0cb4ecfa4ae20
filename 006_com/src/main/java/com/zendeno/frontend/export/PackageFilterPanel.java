/*
 * Filter panel for package names. Each committed filter text goes through TokenFilter.parse and
 * then to the subclass's applyPackageFilter, while the hint tooltip explains the comma-separated
 * syntax, minus for exclusion, and wildcards. onFilterApplied is final, so subclasses receive only
 * the parsed filter.
 */
package com.zendeno.frontend.export;

import com.zendeno.frontend.window.BaseFrame;

import javax.swing.JComponent;

public abstract class PackageFilterPanel extends ViewFilterPanel {
    protected PackageFilterPanel(BaseFrame baseFrame, JComponent jComponent) {
        super(baseFrame, jComponent);
    }

    protected abstract void applyPackageFilter(TokenFilter tokenFilter);

    @Override
    protected String getHintText() {
        return "<html>Enter package names separated by commas. Exclude packages by prefixing with a minus.<br>Example: <tt>com.mycorp.,-com.mycorp.excluded</tt><br>You can use the wildcards * and ?.<br>If you do not use wildcards, a trailing * will be appended automatically.";
    }

    @Override
    protected final void onFilterApplied(String text) {
        applyPackageFilter(TokenFilter.parse(text));
    }
}

/*
 * Adds a sort-order section to the hot-spot dialog and points both the inherited controls and the
 * new panel at the session's SortedConfig. The scale and measure controls inherited from the
 * parent, and the sort panel, therefore edit one object. Loading runs the parent first; saving
 * runs the sort panel first.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.backend.viewsettings.HotSpotConfig;
import com.zendeno.backend.viewsettings.SortedConfig;
import com.zendeno.frontend.MainWindow;

public abstract class AbstractSortedSettings extends AbstractHotSpotSettings {
    private SortOrderPanel sortPanel;

    protected AbstractSortedSettings(MainWindow frame) {
        super(frame);
    }

    public SortedConfig getSortedSettings() {
        // Looked up from the session on each call; getTypedSettings and getSettings both route
        // through here.
        return getSession().getSortedConfig();
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        sortPanel.loadSettings();
    }

    @Override
    protected boolean applyChanges() {
        // The sort fields are written before the inherited scale and measure fields, and the
        // result comes from the parent, which as shown always returns true.
        sortPanel.saveSettings();

        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The panel keeps the instance fetched here, so if the session later hands out a different
        // SortedConfig, the panel still writes to this one.
        sortPanel = new SortOrderPanel(getSortedSettings());
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        getContentPanel().add(sortPanel);
    }

    @Override
    public HotSpotConfig getTypedSettings() {
        return getSortedSettings();
    }

    @Override
    public ComparisonConfig getSettings() {
        return getSortedSettings();
    }
}

/*
 * Settings page for allocation call trees that wraps one AllocationCallTreeOptionsPanel and
 * forwards loading and saving to it, so the panel's save result decides whether the page accepts
 * the change.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.view.ViewSettingsBase;

public class AllocationCallTreeSettings extends SettingsPage {

    private AllocationCallTreeOptionsPanel callTreePanel;

    private boolean cumulative;

    public AllocationCallTreeSettings(SessionFrame parent, boolean cumulative) {
        super(parent);
        this.cumulative = cumulative;
        setScrollable(false);
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewSettingsBase getSettings() {
        return getFrame().getSessionConf().getCumulateSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadFromConfig() {
        callTreePanel.load();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean saveToConfig() {
        return callTreePanel.save();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtons() {
        super.createButtons();

        // The panel's cumulative argument is false, so it edits getCumulateSettings(), the same
        // object getSettings() returns. This page's own cumulative flag becomes the panel's
        // showViewMode flag, which decides whether the cumulate checkbox is laid out.
        callTreePanel = new AllocationCallTreeOptionsPanel(this, false, cumulative);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout() {
        super.buildLayout();

        setTitle("Allocation Call Tree Settings");

        getMainPanel().add(callTreePanel);
    }
}

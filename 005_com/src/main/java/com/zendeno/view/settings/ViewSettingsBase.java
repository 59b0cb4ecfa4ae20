/*
 * Abstract named grid settings that report refreshable true and expandable false for their
 * subclasses.
 */
package com.zendeno.view.settings;

public abstract class ViewSettingsBase extends TimelineGridSettings {
    public ViewSettingsBase(String name) {
        super(name);
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected boolean isExpandable() {
        return false;
    }
}

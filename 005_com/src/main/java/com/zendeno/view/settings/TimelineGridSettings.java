package com.zendeno.view.settings;

/**
 * Settings of a time line view drawn on a grid; the identifier given by the view names the stored
 * element. Subclasses tell whether their view can be refreshed, expanded and take several selections.
 */
public abstract class TimelineGridSettings extends TimelineViewSettings {
    private final String identifier;

    protected TimelineGridSettings(String identifier) {
        this.identifier = identifier;
    }

    @Override
    protected String getName() {
        return identifier;
    }

    protected boolean isRefreshable() {
        return false;
    }

    protected boolean isExpandable() {
        return true;
    }

    protected boolean isMultiSelect() {
        return false;
    }
}

package com.zendeno.view.settings;

/**
 * Base of the settings of the views that show data along a time line.
 */
public abstract class TimelineViewSettings extends ViewSettings {
}

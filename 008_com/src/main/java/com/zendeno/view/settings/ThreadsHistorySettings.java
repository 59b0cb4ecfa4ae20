/*
 * Settings for the threads history view, stored under threadsHistoryView, that add a monitor
 * tooltip flag and a group-name flag through the extra-settings hooks.
 */
package com.zendeno.view.settings;

import org.jdom.Element;

public final class ThreadsHistorySettings extends HistoryViewSettings {

    private static final String ELEMENT_NAME = "threadsHistoryView";

    private static final String MONITOR_TOOL_TIPS_KEY = "monitorToolTips";

    private static final String SHOW_GROUP_NAMES_KEY = "showGroupNames";

    /**
     * Both flags start true.
     */
    private boolean monitorToolTips = true;

    private boolean showGroupNames = true;

    public ThreadsHistorySettings() {
        // The element name goes to HistoryViewSettings.
        super(ELEMENT_NAME);
    }

    public boolean isMonitorToolTips() {
        return monitorToolTips;
    }

    public void setMonitorToolTips(boolean monitorToolTips) {
        this.monitorToolTips = monitorToolTips;
    }

    public boolean isShowGroupNames() {
        return showGroupNames;
    }

    public void setShowGroupNames(boolean showGroupNames) {
        this.showGroupNames = showGroupNames;
    }

    @Override
    protected void saveExtraSettings(Element element) {
        // The superclass hook runs first, so its keys come before these two; loadExtraSettings
        // keeps the same order.
        super.saveExtraSettings(element);
        writeBoolean(element, MONITOR_TOOL_TIPS_KEY, monitorToolTips);
        writeBoolean(element, SHOW_GROUP_NAMES_KEY, showGroupNames);
    }

    @Override
    protected void loadExtraSettings(Element element) {
        super.loadExtraSettings(element);
        // Each read passes the current value as its last argument.
        monitorToolTips = readBoolean(element, MONITOR_TOOL_TIPS_KEY, monitorToolTips);
        showGroupNames = readBoolean(element, SHOW_GROUP_NAMES_KEY, showGroupNames);
    }
}

/*
 * Adds two flags, monitor tooltips and group name display, to the "threadsHistoryView" element of
 * BackgroundViewSettings by overriding its extras hooks. Those hooks run after the time-based and
 * background attributes have been handled.
 */
package com.zendeno.view;

import org.jdom2.Element;

public final class ThreadsHistorySettings extends BackgroundViewSettings
{
    private static final String threadsHistoryViewTag = "threadsHistoryView";
    private static final String monitorToolTipsTag = "monitorToolTips";
    private static final String showGroupNamesTag = "showGroupNames";
    
    private boolean monitorToolTips = true;
    private boolean showGroupNames = true;

    public ThreadsHistorySettings()
    {
        super(threadsHistoryViewTag);
    }

    public boolean isMonitorToolTips()
    {
        return monitorToolTips;
    }

    public void setMonitorToolTips(boolean monitorToolTips)
    {
        this.monitorToolTips = monitorToolTips;
    }

    public boolean isShowGroupNames()
    {
        return showGroupNames;
    }

    public void setShowGroupNames(boolean showGroupNames)
    {
        this.showGroupNames = showGroupNames;
    }

    @Override
    protected void saveExtras(Element element)
    {
        // The superclass hook stays in the chain before this class adds its attributes, and
        // loadExtras reads them in the same order.
        super.saveExtras(element);
        writeAttribute(element, monitorToolTipsTag, monitorToolTips);
        writeAttribute(element, showGroupNamesTag, showGroupNames);
    }

    @Override
    protected void loadExtras(Element element)
    {
        super.loadExtras(element);
        // Both flags start as true, and each read passes the current value as the fallback
        // argument.
        monitorToolTips = readAttribute(element, monitorToolTipsTag, monitorToolTips);
        showGroupNames = readAttribute(element, showGroupNamesTag, showGroupNames);
    }
}

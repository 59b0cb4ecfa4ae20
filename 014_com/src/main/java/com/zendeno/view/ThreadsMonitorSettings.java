/*
 * Stores five visibility flags for thread states in a "threadsMonitorView" child element.
 * writeSettings builds that child and appends it to the given parent. readSettings looks the child
 * up by the same name and reads each flag with its current value as fallback; if the child is
 * absent, every flag stays unchanged. Neither method calls its superclass version, so only these
 * five attributes are stored.
 */
package com.zendeno.view;

import org.jdom2.Element;

public final class ThreadsMonitorSettings extends ViewSettingsBase
{
    private static final String threadsMonitorViewTag = "threadsMonitorView";
    private static final String showRunnableTag = "showRunnable";
    private static final String showWaitingOnConditionTag = "showWaitingOnCondition";
    private static final String showWaitingOnMonitorTag = "showWaitingOnMonitor";
    private static final String showNetIoTag = "showNetIo";
    private static final String showDeadTag = "showDead";

    /**
     * Every state filter starts enabled except showDead, which starts false.
     */
    private boolean showRunnable = true;    
    private boolean showWaitingOnCondition = true;    
    private boolean showWaitingOnMonitor = true;    
    private boolean showNetIo = true;    
    private boolean showDead = false;

    public boolean isShowRunnable()
    {
        return showRunnable;
    }

    public void setShowRunnable(boolean showRunnable)
    {
        this.showRunnable = showRunnable;
    }

    public boolean isShowWaitingOnCondition()
    {
        return showWaitingOnCondition;
    }

    public void setShowWaitingOnCondition(boolean showWaitingOnCondition)
    {
        this.showWaitingOnCondition = showWaitingOnCondition;
    }

    public boolean isShowWaitingOnMonitor()
    {
        return showWaitingOnMonitor;
    }

    public void setShowWaitingOnMonitor(boolean showWaitingOnMonitor)
    {
        this.showWaitingOnMonitor = showWaitingOnMonitor;
    }

    public boolean isShowNetIo()
    {
        return showNetIo;
    }

    public void setShowNetIo(boolean showNetIo)
    {
        this.showNetIo = showNetIo;
    }

    public boolean isShowDead()
    {
        return showDead;
    }

    public void setShowDead(boolean showDead)
    {
        this.showDead = showDead;
    }

    @Override
    public void writeSettings(Element element)
    {
        // A new element is built on each call and added to the parent without looking for an
        // existing one.
        Element viewElement = new Element(threadsMonitorViewTag);
        writeAttribute(viewElement, showRunnableTag, showRunnable);
        writeAttribute(viewElement, showWaitingOnConditionTag, showWaitingOnCondition);
        writeAttribute(viewElement, showWaitingOnMonitorTag, showWaitingOnMonitor);
        writeAttribute(viewElement, showNetIoTag, showNetIo);
        // These attribute names use the same tag constants that readSettings reads, so renaming a
        // constant changes the stored format in both directions.
        writeAttribute(viewElement, showDeadTag, showDead);
        element.addContent(viewElement);
    }

    @Override
    public void readSettings(Element element)
    {
        Element child = element.getChild(threadsMonitorViewTag);
        // Checking for the child first keeps the current flags when the stored settings have no
        // section for this view.
        if (child != null) {
            showRunnable = readAttribute(child, showRunnableTag, showRunnable);
            showWaitingOnCondition = readAttribute(child, showWaitingOnConditionTag, showWaitingOnCondition);
            showWaitingOnMonitor = readAttribute(child, showWaitingOnMonitorTag, showWaitingOnMonitor);
            showNetIo = readAttribute(child, showNetIoTag, showNetIo);
            showDead = readAttribute(child, showDeadTag, showDead);
        }
    }
}

/*
 * Holds five visibility flags for thread states (runnable, waiting on a condition, waiting on a
 * monitor, network I/O and dead) and persists them under a child element named threadsMonitorView.
 * Every flag starts true except the one for dead threads. The element name is fixed rather than
 * taken from a view key, so settings are read from the first such child of the owner.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import org.jdom.Element;

public final class ThreadsMonitorSettings extends ConfigNode
{
    private static final String MONITOR_VIEW_KEY = "threadsMonitorView";

    private static final String SHOW_RUNNABLE_KEY = "showRunnable";
    private static final String SHOW_WAITING_ON_CONDITION_KEY = "showWaitingOnCondition";
    private static final String SHOW_WAITING_ON_MONITOR_KEY = "showWaitingOnMonitor";
    private static final String SHOW_NET_IO_KEY = "showNetIo";
    private static final String SHOW_DEAD_KEY = "showDead";

    private boolean runnable = true;
    private boolean waitingOnCondition = true;
    private boolean waitingOnMonitor = true;
    private boolean netIo = true;
    /**
     * Dead threads start hidden; this is the only flag that defaults to false.
     */
    private boolean dead = false;

    public boolean isRunnable()
    {
        return runnable;
    }

    public void setRunnable(boolean runnable)
    {
        this.runnable = runnable;
    }

    public boolean isWaitingOnCondition()
    {
        return waitingOnCondition;
    }

    public void setWaitingOnCondition(boolean waitingOnCondition)
    {
        this.waitingOnCondition = waitingOnCondition;
    }

    public boolean isWaitingOnMonitor()
    {
        return waitingOnMonitor;
    }

    public void setWaitingOnMonitor(boolean waitingOnMonitor)
    {
        this.waitingOnMonitor = waitingOnMonitor;
    }

    public boolean isNetIo()
    {
        return netIo;
    }

    public void setNetIo(boolean netIo)
    {
        this.netIo = netIo;
    }

    public boolean isDead()
    {
        return dead;
    }

    public void setDead(boolean dead)
    {
        this.dead = dead;
    }

    public void writeXml(Element owner)
    {
        // Each call appends a new element, so calling it twice on the same owner leaves two
        // copies, and readXml reads only the first.
        Element element = new Element(MONITOR_VIEW_KEY);

        writeBoolean(element, SHOW_RUNNABLE_KEY, runnable);
        writeBoolean(element, SHOW_WAITING_ON_CONDITION_KEY, waitingOnCondition);
        writeBoolean(element, SHOW_WAITING_ON_MONITOR_KEY, waitingOnMonitor);
        writeBoolean(element, SHOW_NET_IO_KEY, netIo);
        writeBoolean(element, SHOW_DEAD_KEY, dead);

        owner.addContent(element);
    }

    public void readXml(Element owner)
    {
        Element element = owner.getChild(MONITOR_VIEW_KEY);
        // Without a stored element every flag keeps its current value, and each read passes the
        // current value as the fallback for a missing key.
        if (element != null)
        {
            runnable = readBoolean(element, SHOW_RUNNABLE_KEY, runnable);
            waitingOnCondition = readBoolean(element, SHOW_WAITING_ON_CONDITION_KEY, waitingOnCondition);
            waitingOnMonitor = readBoolean(element, SHOW_WAITING_ON_MONITOR_KEY, waitingOnMonitor);
            netIo = readBoolean(element, SHOW_NET_IO_KEY, netIo);
            dead = readBoolean(element, SHOW_DEAD_KEY, dead);
        }
    }
}

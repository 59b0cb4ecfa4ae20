/*
 * Defines an action that holds one CallTreeScope used as a thread-status override. The scope is
 * edited through a setter that notifies listeners. It is saved as an int attribute, and only when
 * it differs from the default.
 */
package com.zendeno.probe.action;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

public class OverrideThreadStatus extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "overrideThreadStatus";
        }

        public Class<? extends Action2> getActionClass()
        {
            return OverrideThreadStatus.class;
        }
    };

    /**
     * This value is the initial status and also the baseline that writeSettings compares against.
     * A status still equal to it is not written, and reading then falls back to it.
     */
    private static final CallTreeScope DEFAULT_STATUS = CallTreeScope.of(5,
            new CallTreeScope[] { CallTreeScope.NET_IO });

    private CallTreeScope threadStatus = DEFAULT_STATUS;

    public OverrideThreadStatus()
    {
        super(DESCRIPTOR.getName());
    }

    public OverrideThreadStatus(CallTreeScope threadStatus)
    {
        super(DESCRIPTOR.getName());
        // The given scope replaces the default, but writeSettings still compares against
        // DEFAULT_STATUS.
        this.threadStatus = threadStatus;
    }

    public CallTreeScope getThreadStatus()
    {
        return threadStatus;
    }

    public void setThreadStatus(CallTreeScope threadStatus)
    {
        notifyChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // The value is read as an int and converted back to a scope. When the attribute is absent,
        // readInt returns the current scope's int value, and fromIntValue turns it back into the
        // same scope.
        threadStatus = CallTreeScope.fromIntValue(readInt(element, "threadStatus", threadStatus.getIntValue()));
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        writeIntIfChanged(element, "threadStatus", threadStatus.getIntValue(), DEFAULT_STATUS.getIntValue());
    }
}

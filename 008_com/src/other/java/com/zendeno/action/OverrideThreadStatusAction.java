/*
 * Action keyed overrideThreadStatus that holds one ThreadData.ThreadInfo2 value, NET_IO by
 * default. The value is stored in XML as its int code from getIntValue and mapped back with
 * fromIntValue. The setter fires a change event before storing.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;
import com.zendeno.core.comm.ThreadData;

public class OverrideThreadStatusAction extends Action2 {
    /**
     * Maps the key overrideThreadStatus to this class.
     */
    public static final ActionFactory overrideThreadStatusType = new ActionFactory() {
        public String getKey() {
            return "overrideThreadStatus";
        }

        public Class<? extends Action2> getActionClass() {
            return OverrideThreadStatusAction.class;
        }
    };

    private ThreadData.ThreadInfo2 threadStatus;

    public OverrideThreadStatusAction() {
        super("overrideThreadStatus");
        threadStatus = ThreadData.ThreadInfo2.NET_IO;
    }

    public OverrideThreadStatusAction(ThreadData.ThreadInfo2 threadStatus) {
        super("overrideThreadStatus");
        this.threadStatus = threadStatus;
    }

    public ThreadData.ThreadInfo2 getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(ThreadData.ThreadInfo2 threadStatus) {
        fireObjectChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // A missing attribute reads as 0, and that 0 is passed to fromIntValue instead of keeping
        // the current status.
        threadStatus = ThreadData.ThreadInfo2.fromIntValue(readInt(element, "threadStatus", 0));
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeInt(element, "threadStatus", threadStatus.getIntValue());
    }
}

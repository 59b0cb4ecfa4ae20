package com.zendeno.settings.trigger.action;

import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Action that overrides the thread status reported for the current method, net I/O by default.
 * The status is stored by its id in the "threadStatus" attribute the agent reads.
 */
public class OverrideThreadStatus extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "overrideThreadStatus";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return OverrideThreadStatus.class;
        }
    };

    private ThreadStatus2 status = ThreadStatus2.NET_IO;

    public OverrideThreadStatus() {
        super("overrideThreadStatus");
    }

    public ThreadStatus2 getStatus() {
        return status;
    }

    public void setStatus(ThreadStatus2 status) {
        notifyChange("threadStatus", this.status, status);
        this.status = status;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        status = ThreadStatus2.fromId(readAttribute(eAction, "threadStatus", status.getId()));
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeAttribute(eAction, "threadStatus", status.getId());
    }
}

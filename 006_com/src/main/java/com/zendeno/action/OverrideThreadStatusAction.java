/*
 * Holds the ThreadState chosen for the overrideThreadStatus action, NET_IO unless a constructor or
 * the setter supplies another. The state is persisted as its numeric id and mapped back with
 * ThreadState.fromId.
 */
package com.zendeno.action;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class OverrideThreadStatusAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new OverrideThreadStatusDescriptor();
    
    private ThreadState threadStatus = ThreadState.NET_IO;
    
    public OverrideThreadStatusAction() {
        super("overrideThreadStatus");
    }
    
    public OverrideThreadStatusAction(ThreadState threadStatus) {
        super("overrideThreadStatus");
        this.threadStatus = threadStatus;
    }

    public ThreadState getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(ThreadState threadStatus) {
        notifyChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // A missing attribute yields id 0 rather than the current status, so the loaded state then
        // depends on what fromId maps 0 to.
        threadStatus = ThreadState.fromId(readInt(element, "threadStatus", 0));
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeInt(element, "threadStatus", threadStatus.getId());
    }
}

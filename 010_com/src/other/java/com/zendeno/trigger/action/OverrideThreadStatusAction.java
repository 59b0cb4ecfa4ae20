/*
 * Stores one ThreadState for the action registered as overrideThreadStatus, persisting it in XML
 * as its integer code and rebuilding it with ThreadState.fromCode when read.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionDescriptor;
import com.zendeno.trigger.TriggerAction;
import com.zendeno.core.data.threads.ThreadState;

import org.jdom2.Element;

public class OverrideThreadStatusAction extends TriggerAction {
    public static final ActionDescriptor TYPE = new ActionDescriptor() {
        @Override
        public String getName() {
            return "overrideThreadStatus";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return OverrideThreadStatusAction.class;
        }
    };

    /**
     * Both the field's starting value and the default passed to writeAttribute come from this one
     * constant, so changing it moves both together.
     */
    private static final ThreadState DEFAULT_STATUS = ThreadState.of(5, ThreadState.NET_IO);
    private ThreadState threadStatus = DEFAULT_STATUS;

    public OverrideThreadStatusAction() {
        super("overrideThreadStatus");
    }

    public OverrideThreadStatusAction(ThreadState threadStatus) {
        super("overrideThreadStatus");
        // Sets the field directly, so no property change event is fired during construction.
        this.threadStatus = threadStatus;
    }

    public ThreadState getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(ThreadState threadStatus) {
        firePropertyChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void read(Element element) {
        super.read(element);
        // The attribute is read as an integer code, with the current state's code supplied as the
        // default, and then turned back into a ThreadState.
        threadStatus = ThreadState.fromCode(readAttribute(element, "threadStatus", threadStatus.getCode()));
    }

    @Override
    public void write(Element element) {
        super.write(element);
        writeAttribute(element, "threadStatus", threadStatus.getCode(), DEFAULT_STATUS.getCode());
    }
}

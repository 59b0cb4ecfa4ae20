/*
 * Action under the key "overrideThreadStatus" with one CallTreeScope field, set either through a
 * constructor or through setThreadStatus, which fires a change event before assigning. load and
 * save handle the parent's attributes first and then the "threadStatus" attribute.
 */
package com.zendeno.trigger.action;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

/**
 * Overrides the reported thread state with a CallTreeScope, persisted by its int key.
 */
public class OverrideThreadStatusAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "overrideThreadStatus";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return OverrideThreadStatusAction.class;
        }
    };

    /**
     * Used both by the no-argument constructor as the starting value and by save as the default it
     * passes, so the two stay in step.
     */
    private static final CallTreeScope DEFAULT_STATUS = CallTreeScope.of(5, CallTreeScope.NET_IO);

    private CallTreeScope threadStatus = DEFAULT_STATUS;

    public OverrideThreadStatusAction() {
        super("overrideThreadStatus");
    }

    public OverrideThreadStatusAction(CallTreeScope threadStatus) {
        super("overrideThreadStatus");
        // Replaces DEFAULT_STATUS as the starting value; save calls getKey on whatever scope is
        // held at that time.
        this.threadStatus = threadStatus;
    }

    public CallTreeScope getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(CallTreeScope threadStatus) {
        firePropertyChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute keeps the current status. The stored int goes back through
        // CallTreeScope.fromKey.
        threadStatus = CallTreeScope.fromKey(loadInt(element, "threadStatus", threadStatus.getKey()));
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "threadStatus", threadStatus.getKey(), DEFAULT_STATUS.getKey());
    }
}

package com.zendeno.trigger.action;

import com.zendeno.core.source.thread.ThreadStateKind;
import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

/**
 * Overrides the reported thread state with a ThreadStateKind, persisted by its int key.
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
     * This is also the reference for save: a status whose key equals this one's is passed as the
     * default.
     */
    private static final ThreadStateKind DEFAULT_STATUS = ThreadStateKind.of(5, ThreadStateKind.NET_IO);

    private ThreadStateKind threadStatus = DEFAULT_STATUS;

    public OverrideThreadStatusAction() {
        super("overrideThreadStatus");
    }

    /**
     * threadStatus must be non-null, because load and save call getKey on it.
     */
    public OverrideThreadStatusAction(ThreadStateKind threadStatus) {
        super("overrideThreadStatus");
        this.threadStatus = threadStatus;
    }

    public ThreadStateKind getThreadStatus() {
        return threadStatus;
    }

    public void setThreadStatus(ThreadStateKind threadStatus) {
        firePropertyChange("threadStatus", this.threadStatus, threadStatus);
        this.threadStatus = threadStatus;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute keeps the current status. The stored int goes back through
        // ThreadStateKind.fromKey.
        threadStatus = ThreadStateKind.fromKey(loadInt(element, "threadStatus", threadStatus.getKey()));
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "threadStatus", threadStatus.getKey(), DEFAULT_STATUS.getKey());
    }
}

/*
 * Adds an includeVirtualThreads flag, off by default, to the dump action registered under the name
 * triggerThreadDump, and carries it through XML: read and write let DumpAction handle its own
 * attributes first, then handle this flag on the same element.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionDescriptor;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class ThreadDumpAction extends DumpAction {
    public static final ActionDescriptor TYPE = new ActionDescriptor() {
        @Override
        public String getName() {
            return "triggerThreadDump";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return ThreadDumpAction.class;
        }
    };

    private boolean includeVirtualThreads = false;

    public ThreadDumpAction() {
        super("triggerThreadDump");
    }

    public boolean isIncludeVirtualThreads() {
        return includeVirtualThreads;
    }

    public void setIncludeVirtualThreads(boolean includeVirtualThreads) {
        // The old value is taken from the field before it is overwritten, so the event call must
        // stay ahead of the assignment.
        firePropertyChange("includeVirtualThreads", this.includeVirtualThreads, includeVirtualThreads);
        this.includeVirtualThreads = includeVirtualThreads;
    }

    @Override
    public void read(Element element) {
        super.read(element);
        includeVirtualThreads = readAttribute(element, "includeVirtualThreads", includeVirtualThreads);
    }

    @Override
    public void write(Element element) {
        super.write(element);
        writeAttribute(element, "includeVirtualThreads", includeVirtualThreads, false);
    }
}

/*
 * Caches the data the heap walker shows for one object set and loads it lazily. Each getter
 * returns the cached value, or returns null and asks the HeapWalkerView controller to fetch it;
 * the reply is later stored through the matching setter or add method. A model built with the
 * no-argument constructor is detached: its getters return null and send no request. Objects are
 * paged into a list by index, and a counter tracks how many loaded objects are expanded.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.comm.messages.AllocationTree;
import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.comm.messages.ClassUpdate;
import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.core.comm.messages.PingCommand;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.model.ClassInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectSetModel {
    private ObjectSetHandle handle;
    private ComponentBase source;
    private HeapWalkerView controller;
    private boolean detached;
    private ClassUpdate summary;
    private ChronoUpdate details;
    private PingCommand incomingTree;
    private PingCommand outgoingTree;
    private AllocationTree allocationTree;
    private Map<ClassInfo, DataUpdate> instances = new HashMap<ClassInfo, DataUpdate>();
    private List<StatusMessage> objects = new ArrayList<StatusMessage>();
    private int position;
    /**
     * Records which tree the last retainer request asked for, so setTree knows where the reply
     * belongs.
     */
    private boolean loadingOutgoing;
    /**
     * Number of loaded objects whose expanded state is true; only setNodeExpanded changes it.
     */
    private int expandedCount = 0;

    public ObjectSetModel(ObjectSetHandle handle, ComponentBase source, HeapWalkerView controller) {
        this.handle = handle;
        this.controller = controller;
        this.source = source;
        detached = false;
    }

    public ObjectSetModel() {
        detached = true;
    }

    public ObjectSetHandle getHandle() {
        return handle;
    }

    public ComponentBase getSource() {
        return source;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The position is sent with each instance request, and setting it empties the loaded objects
     * so paging restarts from index zero.
     */
    public void setPosition(int position) {
        this.position = position;
        objects.clear();
    }

    public ClassUpdate getSummary() {
        if (detached) {
            return null;
        }
        if (summary == null) {
            controller.requestSetSize(handle);
            return null;
        }
        return summary;
    }

    public void setSummary(ClassUpdate summary) {
        this.summary = summary;
    }

    public ChronoUpdate getDetails() {
        if (detached) {
            return null;
        }
        if (details == null) {
            controller.requestChildren(handle);
            return null;
        }
        return details;
    }

    public void setDetails(ChronoUpdate details) {
        this.details = details;
    }

    public PingCommand getIncomingTree() {
        if (detached) {
            return null;
        }
        if (incomingTree == null) {
            loadingOutgoing = false;
            controller.requestRetainers(handle, false);
            return null;
        }
        return incomingTree;
    }

    public PingCommand getOutgoingTree() {
        if (detached) {
            return null;
        }
        if (outgoingTree == null) {
            loadingOutgoing = true;
            controller.requestRetainers(handle, true);
            return null;
        }
        return outgoingTree;
    }

    /**
     * The reply goes to whichever tree was requested last. If getIncomingTree and then
     * getOutgoingTree both fire before a reply arrives, the flag is true and that reply is stored
     * as the outgoing tree.
     */
    public void setTree(PingCommand pingCommand) {
        if (loadingOutgoing) {
            outgoingTree = pingCommand;
        } else {
            incomingTree = pingCommand;
        }
    }

    public AllocationTree getAllocationTree() {
        if (detached) {
            return null;
        }
        if (allocationTree == null) {
            controller.requestReferrers(handle);
            return null;
        }
        return allocationTree;
    }

    public void setAllocationTree(AllocationTree allocationTree) {
        this.allocationTree = allocationTree;
    }

    /**
     * Instances are cached per ClassInfo, and a missing entry triggers a filter request for that
     * class. The reply arrives through addInstance, which keys it by the class info it carries and
     * replaces any earlier entry for that class.
     */
    public DataUpdate getInstance(ClassInfo classInfo) {
        if (detached) {
            return null;
        }
        DataUpdate instance = instances.get(classInfo);
        if (instance == null) {
            controller.requestFilter(classInfo);
            return null;
        }
        return instance;
    }

    public void addInstance(DataUpdate instance) {
        instances.put(instance.getInfo().getClassInfo(), instance);
    }

    /**
     * An index equal to the loaded count requests the next page, flagged as the first page when i
     * is 0 and sent with the current position; addObject appends the reply. An index beyond that
     * makes List.get throw.
     */
    public StatusMessage getObject(int i) {
        if (detached) {
            return null;
        }

        if (i == objects.size()) {
            controller.requestInstances(handle, i == 0, position);
            return null;
        }

        return objects.get(i);
    }

    public void addObject(StatusMessage statusMessage) {
        objects.add(statusMessage);
    }

    public void collapseAll() {
        for (StatusMessage statusMessage : objects) {
            setNodeExpanded(statusMessage, false);
        }
    }

    /**
     * Expands objects 0 through child inclusive, so child must be below getObjectCount.
     */
    public void expandUpTo(int child) {
        for (int i = 0; i <= child; i++) {
            setNodeExpanded(objects.get(i), true);
        }
    }

    /**
     * Ids come out in list order, one per expanded loaded object.
     */
    public Collection<Long> getExpandedObjectIds() {
        ArrayList<Long> expandedObjectIds = new ArrayList<Long>();
        for (StatusMessage statusMessage : objects) {
            if (statusMessage.isExpanded()) {
                expandedObjectIds.add(statusMessage.getObjectRef().getId());
            }
        }
        return expandedObjectIds;
    }

    public int getObjectCount() {
        return objects.size();
    }

    public void setExpanded(int child, boolean expanded) {
        setNodeExpanded(getObject(child), expanded);
    }

    public boolean hasExpanded() {
        return expandedCount > 0;
    }

    /**
     * The counter moves only on a real transition: expanding an already expanded node, or
     * collapsing a collapsed one, leaves it unchanged, so repeated calls do not skew hasExpanded.
     */
    private void setNodeExpanded(StatusMessage statusMessage, boolean expanded) {
        if (statusMessage.isExpanded()) {
            if (!expanded) {
                expandedCount--;
            }
        } else {
            if (expanded) {
                expandedCount++;
            }
        }
        statusMessage.setExpandedState(expanded);
    }
}

/*
 * Base tree node that wraps a HeapObject and, at construction, may add one PlaceholderNode child,
 * controlled by the overridable createsPlaceholder and hasChildren. fillRecord exports the
 * object's class, id, kind label, group count and retained size into a string map. Subclasses
 * supply the NodeInfo and the HeapContext, which provides object ids and the snapshot's total heap
 * size used for the retained percentage.
 */
package com.zendeno.frontend.tree.node;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.SessionSettings;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.NodeInfo;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.framework.view.Holder;
import com.zendeno.frontend.calltree.payload.RecordableNode;
import com.zendeno.frontend.calltree.payload.ViewTreeNode;
import com.zendeno.frontend.views.heap.model.HeapContext;
import com.zendeno.frontend.views.heap.walker.references.PlaceholderNode;
import com.zendeno.frontend.views.heap.walker.references.shared.PercentFormats;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractObjectNode extends ViewTreeNode implements RecordableNode {
    private HeapObject object;
    /**
     * Stored only for callers through the getter and setter; no shown method reads it.
     */
    private int index;

    protected AbstractObjectNode(HeapObject object, Holder<Frontend> frontends) {
        this.object = object;

        // Runs inside the superclass constructor, so overrides of createsPlaceholder and
        // hasChildren execute before subclass fields are initialized and must not rely on them.
        if(createsPlaceholder()) {
            addPlaceholderIfNeeded(object, frontends);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    protected void addPlaceholderIfNeeded(HeapObject object, Holder<Frontend> frontends) {
        // A null object never gets a placeholder; with the default hasChildren every non-null
        // object gets one.
        if (object != null && hasChildren(object, frontends)) {
            add(new PlaceholderNode());
        }
    }

    protected boolean createsPlaceholder() {
        return true;
    }

    protected boolean hasChildren(HeapObject object, Holder<Frontend> frontends) {
        return true;
    }

    public abstract NodeInfo getNodeInfo();

    protected abstract HeapContext getContext();

    public HeapObject getObject() {
        return object;
    }

    public void setObject(HeapObject newObject) {
        object = newObject;
    }

    /**
     * Checks if another object node represents the same object.
     */
    public boolean isSameObject(AbstractObjectNode other) {
        // Uses Objects.equals, so two nodes wrapping null count as the same; other must not be
        // null.
        return Objects.equals(object, other.object);
    }

    public boolean hasOnlyPlaceholder() {
        // True only for exactly one child that is a placeholder; a node with no children returns
        // false.
        return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode;
    }

    protected String getClassName() {
        HeapObject rv = getObject();
        // Class objects take the name from their class info instead of getClassName.
        if (rv.getKind() == ObjectKind.CLASS) {
            return rv.getClassInfo().getName();
        }
        else {
            return rv.getClassName();
        }
    }

    @Override
    public void fillRecord(Map<String,String> row) {
        HeapObject object = getObject();

        // Groups are checked first; a null object adds no entries at all.
        if (object instanceof ObjectGroup) {
            fillGroupRecord(row, (ObjectGroup) object);
        } else if (object != null) {
            row.put("class", getClassName());
            row.put("objectId", getContext().getObjectId(object, false));
            row.put("type", object.getKind().getLabel());
            fillRetainedSize(row, object);
        }
    }

    private void fillGroupRecord(Map<String, String> row, ObjectGroup instance) {
        // The group arrived in fillRecord as a HeapObject, so this cast back succeeds.
        HeapObject object = (HeapObject) instance;
        row.put("class", getClassName());
        // Only single-object groups get an objectId; every group gets its count.
        if (instance.isSingleObject()) {
            row.put("objectId", getContext().getObjectId(object, false));
        }
        row.put("count", String.valueOf(instance.getCount()));
        fillRetainedSize(row, object);
    }

    private void fillRetainedSize(Map<String, String> row, HeapObject object) {
        long retainedBytes = object.getRetainedSize();
        // A retained size of zero or less omits both retained keys.
        if (retainedBytes > 0) {
            row.put("retainedBytes", String.valueOf(retainedBytes));
            row.put("retainedPercent", getRetainedPercent());
        }
    }

    @Override
    public boolean isObjectRecord() {
        return true;
    }

    protected String getRetainedPercent() {
        long total = getContext().getSnapshot().getHeap().getStatistics().getTotalSize();

        // An empty string avoids dividing by a zero heap total.
        if (total == 0) {
            return "";
        }
        // For example, 250 retained bytes in a 1000-byte heap gives 100*250/1000 = 25.0, which is
        // then formatted by PERCENT_FORMAT.
        return PercentFormats.PERCENT_FORMAT.format(100d * getObject().getRetainedSize() / total);
    }

    /**
     * Reads the global session on each call rather than storing it per node.
     */
    protected SessionSettings getSession() {
        return GlobalSettings.getInstance().getSession();
    }
}

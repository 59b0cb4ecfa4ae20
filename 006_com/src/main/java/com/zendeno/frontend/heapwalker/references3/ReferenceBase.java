/*
 * Base for nodes in the reference trees. It holds the heap object shown by the node, its depth and
 * its count of remaining references, and fills the settings map used for the node's details. A
 * PlaceholderNode child is added at construction unless a subclass turns that off. Subclasses
 * supply the view context and the parent class. Objects are compared with equals, and a null
 * object counts as equal only to another null object.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.heapwalker.biggest.PercentColumnModel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.tree.SettingsProvider;

import java.util.Map;

public abstract class ReferenceBase extends ExtendedTreeNode implements SettingsProvider {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private HeapItemDump object;
    private int depth;
    private int remaining;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    protected ReferenceBase(HeapItemDump object) {
        this.object = object;

        // This is called from the constructor, so an override runs before the subclass's fields
        // are set. ReferenceNode returns false here, and IncomingReferenceNode adds the
        // placeholder itself once its fields are set.
        if (shouldAddPlaceholder()) {
            addPlaceholder(object);
        }
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public int getDepth() {
        return depth;
    }

    /**
     * Number of references of the object that are not loaded as children yet; a trailing "more"
     * node offers them.
     */
    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    protected void addPlaceholder(HeapItemDump object) {
        // A null object never gets a placeholder, so such nodes stay leaves.
        if (object != null && canAddPlaceholder(object)) {
            add(new PlaceholderNode());
        }
    }

    protected boolean shouldAddPlaceholder() {
        return true;
    }

    protected boolean canAddPlaceholder(HeapItemDump object) {
        return true;
    }

    public abstract HeapClassData getParentRef();

    protected abstract AbstractSelectionPanel viewContext();

    public HeapItemDump getObject() {
        return object;
    }

    public boolean isSameObject(ReferenceBase otherNode) {
        return object != null
               ? (object.equals(otherNode.object))
               : (otherNode.object == null);
    }

    public boolean hasPlaceholderChild() {
        // True only when there is exactly one child and that child is a PlaceholderNode.
        return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode;
    }

    protected String getClassName() {
        HeapItemDump object = getObject();

        // Class objects show the type name of the class they describe; other objects show their
        // own name. getObject() must not be null here.
        if (object.getKind() == HeapItemType.CONCRETE_CLASS) {
            return object.getClassInfo().getTypeName();
        } else {
            return object.getName();
        }
    }

    @Override
    public void loadSettings(Map settings) {
        HeapItemDump object = getObject();
        settings.put("class", getClassName());
        settings.put("objectId", viewContext().describe(object, false));
        settings.put("type", object.getKind().getTypeName());

        long retainedSize = object.getRetainedOffset();

        // Retained size and percent are written only for positive sizes. A zero or negative size
        // leaves out both keys.
        if (retainedSize > 0) {
            settings.put("retainedBytes", String.valueOf(retainedSize));
            settings.put("retainedPercent", getRetainedPercent());
        }
    }

    @Override
    public boolean isSettingsEnabled() {
        return true;
    }

    protected String getRetainedPercent() {
        long totalSize = viewContext().getView().getHeapWalker().getSnapshotSet().getTotalSize();

        // A zero total returns an empty string instead of dividing by zero, which would give an
        // infinite or NaN percentage.
        if (totalSize == 0) {
            return "";
        } else {
            // For example, retained 250 of a total of 1000 gives 100.0 * 250 / 1000 = 25.0, which
            // percentFormat then formats. Starting with 100.0 makes the division floating point.
            return PercentColumnModel.percentFormat.format(100.0
                                                           * getObject().getRetainedOffset() / totalSize);
        }
    }
}

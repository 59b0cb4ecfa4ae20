/*
 * Tree node for one field of a heap object. It keeps the field descriptor, its position, its value
 * and the owning object, plus a ReferenceEntry built from owner, kind and position that is used
 * only when writing settings.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.tree.SettingsProvider;

import java.util.Map;

public class FieldNode extends ExtendedTreeNode implements SettingsProvider {

    private HeapFieldDescriptor reference;
    private Object value;
    private HeapItemDump owner;
    private int index;
    private ReferenceEntry referenceInfo;

    public FieldNode(HeapFieldDescriptor reference, int index, Object value,
                     HeapItemDump owner, ReferenceKind referenceType) {
        this.reference = reference;
        this.value = value;
        this.owner = owner;
        this.index = index;
        // Built once here so loadSettings can ask the owner for the reference's display name.
        this.referenceInfo = new ReferenceEntry(owner, referenceType, index);
    }

    public HeapFieldDescriptor getReference() {
        return reference;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    public HeapItemDump getOwner() {
        return owner;
    }

    @Override
    public void loadSettings(Map map) {
        // The kind is always written; the name is written only when it differs from the kind's
        // string or the kind is a field value, so a name that just repeats the kind is dropped.
        ReferenceKind referenceType = referenceInfo.getType();
        String referenceTypeString = referenceType.toString();
        map.put("referenceType", referenceTypeString);
        String referenceName = owner.referenceStyle(
                referenceInfo.getPath(), false, false).getName();
        if (!referenceName.equals(referenceTypeString) || referenceType.isFieldValue()) {
            map.put("referenceName", referenceName);
        }
        // The value must be non-null here or toString fails.
        map.put("value", value.toString());
    }

    @Override
    public String getSettingsKey() {
        return "primitiveData";
    }

    @Override
    public boolean isSettingsEnabled() {
        return false;
    }
}

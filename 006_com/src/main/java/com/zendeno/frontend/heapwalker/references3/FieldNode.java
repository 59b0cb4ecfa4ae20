package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.tree.BasicTreeNode;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.tree.SettingsProvider;

import java.util.Map;

/**
 * Tree node for one primitive field value, together with the reference entry built from its owner,
 * kind and field index.
 */
public class FieldNode extends BasicTreeNode implements SettingsProvider {

    private FieldInfo reference;
    private Object value;
    private HeapItemDump owner;
    private int index;
    private ReferenceEntry referenceInfo;

    public FieldNode(FieldInfo reference, int index, Object value,
                     HeapItemDump owner, ReferenceKind referenceType) {
        this.reference = reference;
        this.value = value;
        this.owner = owner;
        this.index = index;
        // The field index becomes the entry's path index, so it must match the position used when
        // the label is looked up.
        this.referenceInfo = new ReferenceEntry(owner, referenceType, index);
    }

    public FieldInfo getReference() {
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
        ReferenceKind referenceType = referenceInfo.getType();
        String referenceTypeString = referenceType.toString();
        map.put("referenceType", referenceTypeString);
        String referenceName = owner.getLabel(
                referenceInfo.getPath(), false, false).getName();
        // The name is written only when it adds something beyond the kind string, or when the kind
        // is a named kind.
        if (!referenceName.equals(referenceTypeString) || referenceType.isNamed()) {
            map.put("referenceName", referenceName);
        }
        // A null value, meaning an unrecorded field, throws here even though the renderer handles
        // it.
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

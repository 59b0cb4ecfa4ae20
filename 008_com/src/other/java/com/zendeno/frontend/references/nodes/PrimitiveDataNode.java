/*
 * Leaf tree node for one primitive value found at an index of a heap object. It builds the
 * matching path once and, when exported as XML, writes the reference kind, a reference name where
 * it adds information, and the value.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.Figure;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.E.A.treeview.XmlNode;
import com.sylanex.ui.widgets.tree.TreeNodeBase;

import java.util.Map;

public class PrimitiveDataNode extends TreeNodeBase implements XmlNode
{
    private Figure type;
    private Object value;
    private HeapItemDump object;
    private int index;
    private ContextualPath reference;

    public PrimitiveDataNode(Figure type, int index, Object value, HeapItemDump object, ReferenceKind refType)
    {
        this.type = type;
        this.value = value;
        this.object = object;
        this.index = index;
        // The path is built once from the owning object, kind and index, and is reused for name
        // lookup on export.
        this.reference = new ContextualPath(object, refType, index);
    }

    public Figure getType()
    {
        return type;
    }

    public int getIndex()
    {
        return index;
    }

    public Object getValue()
    {
        return value;
    }

    public HeapItemDump getObject()
    {
        return object;
    }
    
    public void putAttributes(Map<String, String> map)
    {
        ReferenceKind refType = reference.getKind();
        String kindName = refType.toString();
        map.put("referenceType", kindName);
        // The reference name is skipped when it just repeats the kind name and the kind carries no
        // name of its own; otherwise it is written. The value must be non-null, because toString
        // is called on it.
        String referenceName = object.findReferenceExt(reference, false, false).getPlainText();
        if (!referenceName.equals(kindName) || refType.hasName())
            map.put("referenceName", referenceName);
        map.put("value", value.toString());
    }
    
    public String getTagName()
    {
        return "primitiveData";
    }

    /**
     * A primitive value has no child entries to export.
     */
    public boolean exportsChildren()
    {
        return false;
    }
}

/*
 * Base tree node for a heap object in a reference tree. An unloaded subtree is marked by a single
 * placeholder child, and the node writes the object's class, id, type and retained size as XML
 * attributes. Subclasses provide the child query and the selection panel that gives access to
 * object ids and the session.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.frontend.E.A.treeview.XmlNode;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.biggestobjects.BiggestObjectsCellRenderer;
import com.sylanex.ui.widgets.tree.TreeNodeBase;

import java.util.Map;

public abstract class ReferenceNode2 extends TreeNodeBase implements XmlNode
{
    private HeapItemDump heapObject;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int depth;

    /**
     * This constructor calls the overridable shouldAddOverflowOnInit and canHaveOverflow before
     * any subclass fields are set, so an override that needs its own state must return false from
     * shouldAddOverflowOnInit and add the placeholder later.
     */
    protected ReferenceNode2(HeapItemDump heapObject)
    {
        this.heapObject = heapObject;
        if (shouldAddOverflowOnInit())
            addOverflowNode(heapObject);
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    protected void addOverflowNode(HeapItemDump heapObject)
    {
        // No placeholder is added for a null object, so such a node starts with no children.
        if ((heapObject != null) && canHaveOverflow(heapObject))
            add(new PlaceholderNode());
    }
    
    protected boolean shouldAddOverflowOnInit()
    {
        return true;
    }
    
    protected boolean canHaveOverflow(HeapItemDump heapObject)
    {
        return true;
    }

    public abstract CallNodeData createChildQuery();
    
    protected abstract AbstractSelectionPanel getModel();
    
    public HeapItemDump getHeapObject()
    {
        return heapObject;
    }

    public boolean isSameObject(ReferenceNode2 other)
    {
        // Null-safe comparison: two nodes with null objects count as the same, while a null other
        // node throws.
        return (heapObject != null ? heapObject.equals(other.heapObject) : other.heapObject == null);
    }
    
    /**
     * Returns true if this node has an overflow node as its only child node.
     */
    public boolean hasOverflowChild()
    {
        return (getChildCount() == 1) && (getChildAt(0) instanceof PlaceholderNode);
    }

    protected String getClassName()
    {
        HeapItemDump heapObject = getHeapObject();
        // For a class object the name of the class it describes is used, not its own class name;
        // the heap object must be non-null.
        if (heapObject.getType() == TypeTag.CONCRETE_CLASS) 
            return heapObject.getDescribedClass().getName();
        return heapObject.getClassName();
    }
    
    public void putAttributes(Map<String, String> map)
    {
        HeapItemDump heapObject = getHeapObject();
        map.put("class", getClassName());
        map.put("objectId", getModel().getObjectId(heapObject, false));
        map.put("type", heapObject.getType().getName());
        long retainedBytes = heapObject.getRetainedBytes();
        // Retained size and percent are written only when positive, so objects with zero retained
        // bytes carry neither attribute.
        if (retainedBytes > 0) 
        {
            map.put("retainedBytes", String.valueOf(retainedBytes));
            map.put("retainedPercent", getRetainedPercent());
        }
    }

    public boolean exportsChildren()
    {
        return true;
    }

    protected String getRetainedPercent()
    {
        long totalRetained = getModel().getHost().getSession().getHeapSummary().getTotalSize();
        // A zero total gives an empty string instead of dividing by zero. Multiplying by 100.0
        // forces double arithmetic, so 250 retained bytes out of a 1000-byte total gives 25.0,
        // formatted by PERCENT_FORMAT.
        if (totalRetained == 0)
            return "";
        return BiggestObjectsCellRenderer.PERCENT_FORMAT.format(100.0 * getHeapObject().getRetainedBytes() / totalRetained);
    }
}

/*
 * Call tree node that carries a display name, an icon, a description and an optional attribute map
 * instead of measured data. Two such nodes filter and match each other when their names are equal.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.CallTreeNode2;

import java.util.Map;

import javax.swing.Icon;

public class LabeledNodeData extends CallTreeNode2
{
    private String name;
    private Icon icon;
    private String description;
    private Map<String, String> attributes;

    public LabeledNodeData(String name, Icon icon, String description, Map<String, String> attributes)
    {
        super(0L, (short) 0);
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.attributes = attributes;
    }

    public String getName()
    {
        return name;
    }

    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public boolean isFiltered(CallTreeNode2 callTreeNode)
    {
        // A node of any other type never matches; for this type the names are compared with
        // equals.
        return callTreeNode instanceof LabeledNodeData && ((LabeledNodeData) callTreeNode).name.equals(name);
    }

    @Override
    public boolean matchesNode(CallTreeNode2 callTreeNode)
    {
        return isFiltered(callTreeNode);
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Copies this node's attributes into the given map and overwrites equal keys; does nothing
     * when the node has no map.
     */
    public void addAttributes(Map<String, String> rootAttributes)
    {
        if (attributes != null)
        {
            rootAttributes.putAll(attributes);
        }
    }
}

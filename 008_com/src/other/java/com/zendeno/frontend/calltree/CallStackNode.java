/*
 * A call tree entry carrying a display name, an icon, a description and an optional attribute map.
 * Identity follows the name: sameAs and sameLocation both treat two CallStackNode objects with
 * equal names as the same, and any other entry type as different.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.CallTreeData.CallTreeEntry;

import java.util.Map;

import javax.swing.Icon;

public class CallStackNode extends CallTreeEntry {

    private String name;
    private Icon icon;
    private String description;
    private Map<String,String> attributes;

    public CallStackNode(CallTreeData node, String name, long id, int type, Icon icon, String description, Map<String,String> attributes) {
        super(node, id, type);
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.attributes = attributes;
    }

    @Override
    public Long getId() {
        // Reports 0 whatever id the constructor received; TreeHolder.addPendingRequest sends no
        // request for data whose id is 0.
        return 0L;
    }

    public String getName() {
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
    public boolean sameAs(CallTreeEntry other)
    {
        return other instanceof CallStackNode && ((CallStackNode) other).name.equals(name);
    }

    @Override
    public boolean sameLocation(CallTreeEntry other)
    {
        return sameAs(other);
    }

    public String getDescription()
    {
        return description;
    }

    public void mergeAttributesInto(Map<String, String> attributes) {
        // With no attributes of its own, the target map is left unchanged; otherwise this node's
        // entries overwrite equal keys in the target.
        if (this.attributes == null) {
            return;
        }

        attributes.putAll(this.attributes);
    }
}

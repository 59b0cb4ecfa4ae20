/*
 * Container row labelled by a name, shown with the package icon. Its count starts at zero, rises
 * only through incrementCount, and appears in column 1.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.calltree.filter.MethodNameFilter;
import com.zendeno.frontend.calltree.filter.NodeFilter;

import javax.swing.Icon;

public class NamedCountNode extends ContainerNode implements CountedNode {
    private String name;
    private int count;

    public NamedCountNode(String name, Long key) {
        super(key);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void incrementCount() {
        ++count;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return TreeIcons.callPackageIcon;
    }

    /**
     * Filters by method name, using this node's name.
     */
    @Override
    public NodeFilter getFilter() {
        return new MethodNameFilter(name);
    }
}

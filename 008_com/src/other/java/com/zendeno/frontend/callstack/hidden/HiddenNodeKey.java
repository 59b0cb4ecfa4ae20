/*
 * Wraps a profile tree node so it can be kept in a hidden list and matched against call tree
 * entries by the id of the node's data.
 */
package com.zendeno.frontend.callstack.hidden;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.views.cpu.calltree.ProfileTreeNode;

public class HiddenNodeKey {
    private ProfileTreeNode node;

    public HiddenNodeKey(ProfileTreeNode node) {
        this.node = node;
    }

    public boolean matchesNode(CallTreeData.CallTreeEntry other) {
        // Matching compares ids rather than objects, so an entry from a rebuilt tree that carries
        // the same id still matches.
        return node.getData().getId().equals(other.getId());
    }

    public ProfileTreeNode getNode() {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HiddenNodeKey that = (HiddenNodeKey) o;

        return node.getData().getId().equals(that.node.getData().getId());
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}

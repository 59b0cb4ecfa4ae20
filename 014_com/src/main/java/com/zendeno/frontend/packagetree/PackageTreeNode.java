/*
 * Tree node for the filter package tree that stores a filter type next to its label. The renderer
 * picks the node's icon from that type, and a null type marks a plain intermediate package.
 */
package com.zendeno.frontend.packagetree;

import com.zendeno.filter.FilterType;

import javax.swing.tree.DefaultMutableTreeNode;

public class PackageTreeNode extends DefaultMutableTreeNode {
    private FilterType profileType;

    public PackageTreeNode(Object userObject, FilterType profileType) {
        super(userObject);
        this.profileType = profileType;
    }

    public FilterType getProfileType() {
        return this.profileType;
    }

    public void setProfileType(FilterType profileType) {
        this.profileType = profileType;
    }
}

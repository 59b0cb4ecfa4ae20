/*
 * Tree node that holds a name segment as its user object, plus a filter type. The type is null for
 * intermediate package nodes and can be replaced later through setPkg.
 */
package com.zendeno.frontend.filtertree;

import com.zendeno.a.filter.FilterType;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for package tree.
 */
public class PackageTreeNode extends DefaultMutableTreeNode {

    private FilterType pkg;

    public PackageTreeNode(Object key, FilterType pkg) {
        super(key);
        this.pkg = pkg;
    }

    public FilterType getPkg() {
        return pkg;
    }

    public void setPkg(FilterType pkg) {
        this.pkg = pkg;
    }

}

/*
 * Exposes the class index, the package tree root, the array tree root and the two class-record
 * maps; CallTreeReader implements it.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.Map;

public interface TreeSource {
    public ClassLookup getIndex();

    public PackageNode getRoot();

    public PackageNode getArrayRoot();

    public Map getByIdentity();

    public Map getByAddress();
}

/*
 * The package-grouping type of HeapItemGroup; groupOrFilter creates these.
 */
package com.zendeno.core.model;

public class PackageGroup extends HeapItemGroup {

    public PackageGroup(String name) {
        super(name);
    }

}

/*
 * Extends TreeNode with the child list, name and in-place child sorting that PathTreeBuilder
 * relies on.
 */
package com.zendeno.telemetry2;

import java.util.Comparator;
import java.util.List;

public interface TreeNode2<T extends TreeNode2> extends TreeNode<T> {
    List<T> getChildren();

    String getName();

    void sortChildren(Comparator<T> comparator);
}

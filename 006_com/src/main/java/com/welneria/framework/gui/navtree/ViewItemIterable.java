/*
 * Lazy iterable over the items below a start node, in preorder, without the start node's own item.
 * Each call to iterator starts a fresh traversal.
 */
package com.welneria.framework.gui.navtree;

import com.google.common.collect.Iterators;

import java.util.Enumeration;
import java.util.Iterator;

class ViewItemIterable implements Iterable
{
    final ViewItemNode startNode;
    final ViewSelector selector;
    
    ViewItemIterable ( ViewSelector selector, ViewItemNode startNode )
    {
        this.selector = selector;
        this.startNode = startNode;
    }

    public Iterator iterator()
    {
        Enumeration e = startNode.preorderEnumeration();
        // Preorder yields the start node first, so one element is dropped here.
        e.nextElement();
    
        return Iterators.transform ( Iterators.forEnumeration ( e ), new NodeToItemFunction ( this ) );
    }
}

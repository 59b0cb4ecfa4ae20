/*
 * Guava Function that maps each ViewItemNode passed to it onto the ViewItem it wraps, so
 * ViewItemIterable can yield items instead of nodes.
 */
package com.welneria.framework.gui.navtree;

import com.google.common.base.Function;

class NodeToItemFunction implements Function
{
    final ViewItemIterable iterable;
    
    NodeToItemFunction ( ViewItemIterable iterable )
    {
        this.iterable = iterable;
    }
    
    public ViewItem toItem ( Object treeNode )
    {
        return (( ViewItemNode ) treeNode ).getItem();
    }

    public Object apply ( Object x )
    {
        return toItem ( x );
    }
}

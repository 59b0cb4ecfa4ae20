package com.zendeno.frontend.view.tree;

import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group row that keeps its children in a modifiable list.
 */
public abstract class ParentNode extends GroupRow{
    /**
     * Starts as an ArrayList so compact can trim it; setChildren may replace it with any list, or
     * with null.
     */
    protected List children = new ArrayList();

    protected ParentNode(Long rowId){
        super(rowId);
    }

    /**
     * Returns the list of child nodes under this parent node.
     *
     * @return the children
     */
    public List getChildren(){
        return children;
    }

    public void setChildren(List children){
        this.children = children;
        // Each new child gets this node as its parent so level and sibling lookups work; a null
        // list is stored without iterating.
        if (this.children != null){
            for (Iterator enumeration = this.children.iterator(); enumeration.hasNext(); ){
                Row row = (Row)enumeration.next();
                row.setParent(this);
            }
        }
    }

    public void compact(){
        super.compact();
        if (children instanceof ArrayList){
            ((ArrayList)children).trimToSize();
        }
    }
}

/*
 * Groups calls under a class row and holds them as a slice of the shared calls array for as long
 * as they arrive in array order.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.model.HeapLink;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.calltree.filter.ClassFilter;
import com.zendeno.frontend.calltree.filter.NodeFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class ClassCallNode extends AbstractCallRow {
    private HeapClassData owner;
    private List children;

    /**
     * @param startIndex the index in the <code>calls</code> array of the first call that is a child of this node.
     */
    public ClassCallNode(HeapClassData owner, HeapLink[] calls, int startIndex, Long key) {
        super(key);
        this.owner = owner;
        // The slice starts out holding only the call at startIndex.
        this.children = new ArraySlice(calls, startIndex, 1);
    }

    public HeapClassData getOwner() {
        return owner;
    }

    /**
     * If the call is the very array element right after the slice, the slice grows in place; a
     * slice over indexes 4 and 5 takes index 6 this way. Any other call copies the slice into an
     * ArrayList with eight spare slots, and later calls are appended there.
     */
    public void addChild(HeapLink call) {
        if (children instanceof ArraySlice){
            ArraySlice slice = (ArraySlice)children;
            if (slice.getLastElement() == call) slice.grow();
            else {
                children = new ArrayList(slice.size() + 8);
                children.addAll(slice);
                children.add(call);
            }
        } else {
            children.add(call);
        }
    }

    @Override
    public String getLabel() {
        return owner.getClassName();
    }

    @Override
    public Icon getIcon() {
        return TreeIcons.callClassIcon;
    }

    public List getChildren() {
        return children;
    }

    /**
     * Children change only through addChild.
     */
    public void setChildren(List list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeFilter getFilter() {
        return new ClassFilter(owner);
    }

    /**
     * Only the copied list has spare capacity to trim.
     */
    @Override
    public void compact() {
        super.compact();
        if (children instanceof ArrayList) ((ArrayList)children).trimToSize();
    }
}

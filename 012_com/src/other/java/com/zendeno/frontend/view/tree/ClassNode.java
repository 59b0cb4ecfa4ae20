package com.zendeno.frontend.view.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.SignedValueRecord;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.view.filter.ClassFilter;
import com.zendeno.frontend.view.filter.TraceFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A node in the call trace tree model representing a class.
 */
public class ClassNode extends GroupRow{
    private ClassInfo source;
    /**
     * The child nodes.
     */
    private List<SignedValueRecord> childList;

    /**
     * Creates a class node whose children start as a single-element slice of the given array.
     *
     * @param source    the source of this class node
     * @param entries   the array holding the traces
     * @param startFrom the starting index for this class in entries
     * @param rowId     unique ID of this class node
     */
    public ClassNode(ClassInfo source, SignedValueRecord[] entries, int startFrom, Long rowId){
        super(rowId);
        this.source = source;
        // Children start as a view holding only entries[startFrom]; nothing is copied while later
        // records arrive contiguously.
        childList = new ArraySlice<SignedValueRecord>(entries, startFrom, 1);
    }

    public ClassInfo getSource(){
        return source;
    }

    public void addChild(SignedValueRecord record){
        if (childList instanceof ArraySlice){
            ArraySlice slice = (ArraySlice)childList;
            // Reference comparison: only the very same object at the next array position lets the
            // slice grow. nextItem throws IndexOutOfBoundsException if the slice already ends at
            // the last array element.
            if (slice.nextItem() == record){
                // The next item is exactly the child we want to add anyway, just increase the length of the slice.
                slice.extend();
            } else{
                // The child does not follow the slice, copy the children into an array list.
                childList = new ArrayList<SignedValueRecord>(slice.size() + 8);
                childList.addAll(slice);
                childList.add(record);
            }
        } else{
            // Once converted, the list stays an ArrayList and later children are appended here.
            childList.add(record);
        }
    }

    public String getLabel(){
        return source.getName();
    }

    public Icon getIcon(){
        return CallTreeNode.classIcon;
    }

    public List getChildren(){
        return childList;
    }

    public void setChildren(List children){
        // Children are only added through addChild; replacing the list is not supported.
        throw new UnsupportedOperationException();
    }

    public TraceFilter createFilter(){
        return new ClassFilter(source);
    }

    public void compact(){
        super.compact();
        // Only an ArrayList can have spare capacity; a slice has none and is left as it is.
        if (childList instanceof ArrayList){
            ((ArrayList)childList).trimToSize();
        }
    }
}

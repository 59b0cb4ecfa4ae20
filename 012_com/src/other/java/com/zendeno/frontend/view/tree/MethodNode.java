/*
 * Tree node for a method name whose second column shows a counter raised by increment(), not its
 * number of children; its filter matches traces by this name through MethodNameFilter.
 */
package com.zendeno.frontend.view.tree;

import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.view.filter.MethodNameFilter;
import com.zendeno.frontend.view.filter.TraceFilter;

import javax.swing.Icon;

/**
 * A node in the call trace tree representing a method name.
 */
public class MethodNode extends ParentNode implements Countable{
    private String name;
    /**
     * Starts at 0 and changes only through increment().
     */
    private int count;

    public MethodNode(String name, Long rowId){
        super(rowId);
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public int getCount(){
        return count;
    }

    public void increment(){
        ++count;
    }

    public String getLabel(){
        return name;
    }

    public Icon getIcon(){
        return CallTreeNode.packageIcon;
    }

    public TraceFilter createFilter(){
        return new MethodNameFilter(name);
    }
}

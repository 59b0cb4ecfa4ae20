package com.zendeno.core.comm.data.tree;

import com.zendeno.core.model.HeapClassData;

/**
 * A class leaf of the array tree, named by the array type.
 */
public class ArrayClassTreeNode extends ClassTreeNode {
    public ArrayClassTreeNode(String name, HeapClassData classData) {
        super(name, classData);
    }
}

package com.zendeno.core.comm.data.tree;

import com.zendeno.core.model.HeapClassData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class leaf of a class tree. Classes of the same name in one package (loaded by different
 * class loaders) share the leaf.
 */
public class ClassTreeNode extends DefaultMutableTreeNode {
    private final String name;
    private final List<HeapClassData> classes = new ArrayList<HeapClassData>();

    public ClassTreeNode(String name, HeapClassData classData) {
        super(name, false);
        this.name = name;
        classes.add(classData);
    }

    public String getName() {
        return name;
    }

    public void addClass(HeapClassData classData) {
        classes.add(classData);
    }
}

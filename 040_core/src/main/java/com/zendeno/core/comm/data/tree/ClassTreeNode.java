package com.zendeno.core.comm.data.tree;

import com.zendeno.core.calltree.ClassData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class leaf of a class tree. Classes of the same name in one package (loaded by different
 * class loaders) share the leaf.
 */
public class ClassTreeNode extends DefaultMutableTreeNode {
    private final String name;
    private final List<ClassData> classes = new ArrayList<ClassData>();

    public ClassTreeNode(String name, ClassData classData) {
        super(name, false);
        this.name = name;
        classes.add(classData);
    }

    public String getName() {
        return name;
    }

    public void addClass(ClassData classData) {
        classes.add(classData);
    }
}

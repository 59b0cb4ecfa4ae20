package com.zendeno.core.comm.data.tree;

import com.zendeno.core.heap.ClassInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class leaf of a class tree. Classes of the same name, loaded by different class loaders, share
 * one leaf.
 */
public class ClassNode extends DefaultMutableTreeNode {
    private final String name;
    private final List<ClassInfo> infos = new ArrayList<ClassInfo>();

    public ClassNode(String name, ClassInfo info) {
        super(name, false);
        this.name = name;
        if (info != null) {
            infos.add(info);
        }
    }

    public String getName() {
        return name;
    }

    public void addInfo(ClassInfo info) {
        infos.add(info);
    }
}

/*
 * Tree node named by its user object that holds a growing array of ClassDescriptorImpl items,
 * starting with one.
 */
package com.zendeno.core.comm.tree;

import com.zendeno.core.descriptor.ClassDescriptorImpl;

public class MethodNode extends BaseNode {
    private ClassDescriptorImpl[] items;

    public MethodNode(String name, ClassDescriptorImpl descriptor) {
        super(name);
        items = new ClassDescriptorImpl[] {descriptor};
    }

    @Override
    public String getName() {
        return (String)getUserObject();
    }

    public ClassDescriptorImpl[] getItems() {
        return items;
    }

    public String getQualifiedName() {
        // The parent must be a ClassEntryNode or the cast throws; for example, parent Foo and name
        // bar give Foo.bar.
        return ((ClassEntryNode)getParent()).getQualifiedName() + "." + getName();
    }

    public void addItem(ClassDescriptorImpl i) {
        // Each add copies the whole array into a new one that is one slot longer.
        ClassDescriptorImpl[] tmp = new ClassDescriptorImpl[items.length + 1];
        System.arraycopy(items, 0, tmp, 0, items.length);
        tmp[items.length] = i;
        items = tmp;
    }
}

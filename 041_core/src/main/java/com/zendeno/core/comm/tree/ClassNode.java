/*
 * Class tree node that adds a HeapItemType source to MethodNode's descriptor list; the source is
 * read from the first descriptor or given directly.
 */
package com.zendeno.core.comm.tree;

import com.zendeno.core.descriptor.ClassDescriptorImpl;
import com.zendeno.core.model.HeapItemType;

public class ClassNode extends MethodNode {

    private HeapItemType source;

    public ClassNode(String name, ClassDescriptorImpl descriptor) {
        super(name, descriptor);
        source = descriptor.getDescriptorType();
    }

    public ClassNode(HeapItemType source) {
        // Labels the node with the type's name and seeds it with a new descriptor.
        super(source.getTypeName(), new ClassDescriptorImpl());
        this.source = source;
    }

    @Override
    public String getName() {
        return (String)getUserObject();
    }

    @Override
    public HeapItemType getSource() {
        return source;
    }

}

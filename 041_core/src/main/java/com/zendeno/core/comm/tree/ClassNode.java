package com.zendeno.core.comm.tree;

import com.zendeno.core.descriptor.ClassDescriptorImpl;
import com.zendeno.core.descriptor.DescriptorType;

/**
 * Tree node for a class; it keeps the descriptor type it came from, so getSource reports that
 * instead of the BaseNode default.
 */
public class ClassNode extends MethodNode {

    private DescriptorType source;

    public ClassNode(String name, ClassDescriptorImpl descriptor) {
        super(name, descriptor);
        source = descriptor.getDescriptorType();
    }

    /**
     * Builds a node from a descriptor type alone, named after the type and backed by a fresh,
     * empty descriptor.
     */
    public ClassNode(DescriptorType source) {
        super(source.getName(), new ClassDescriptorImpl());
        this.source = source;
    }

    @Override
    public String getName() {
        return (String)getUserObject();
    }

    @Override
    public DescriptorType getSource() {
        return source;
    }

}

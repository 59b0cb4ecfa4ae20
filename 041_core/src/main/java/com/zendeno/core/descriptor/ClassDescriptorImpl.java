package com.zendeno.core.descriptor;

import com.zendeno.core.model.HeapItemType;

/**
 * Descriptor of a class entry of the heap trees: which kind of heap item the class stands for.
 * A fresh descriptor stands for plain instances of a class.
 */
public class ClassDescriptorImpl {

    private final HeapItemType descriptorType;

    public ClassDescriptorImpl() {
        this(HeapItemType.INSTANCE_OF_CLASS);
    }

    public ClassDescriptorImpl(HeapItemType descriptorType) {
        this.descriptorType = descriptorType;
    }

    public HeapItemType getDescriptorType() {
        return descriptorType;
    }
}

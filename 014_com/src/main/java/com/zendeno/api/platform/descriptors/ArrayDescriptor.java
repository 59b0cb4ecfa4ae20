package com.zendeno.api.platform.descriptors;

import com.zendeno.api.platform.parameters.ArrayType;

/**
 * Describes an array type by the type of its elements.
 */
public interface ArrayDescriptor extends Descriptor {
    ArrayType getType();
}

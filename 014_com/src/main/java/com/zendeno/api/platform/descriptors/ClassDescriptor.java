package com.zendeno.api.platform.descriptors;

/**
 * Describes a Java class.
 */
public interface ClassDescriptor extends Descriptor {
}

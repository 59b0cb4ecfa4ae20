package com.zendeno.integrations.data

/**
 * Interface for entities that contain a reference to the corresponding method descriptor.
 */
interface PolymorphicMethodDescriptorContainer<T> {
    /** Method descriptor */
    val methodDescriptor: T
}

package com.zendeno.api.platform.descriptors;

/**
 * Describes a method by its name, its signature and the class that declares it.
 */
public interface MethodDescriptor extends Descriptor {
    String getMethodName();

    String getMethodSignature();

    ClassDescriptor getDeclaringClass();
}

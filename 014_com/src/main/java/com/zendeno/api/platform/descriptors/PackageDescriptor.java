package com.zendeno.api.platform.descriptors;

/**
 * Describes a Java package.
 */
public interface PackageDescriptor extends Descriptor {
}

package com.zendeno.api.platform.descriptors;

/**
 * Describes a payload recorded by a probe (an SQL statement, a URL, a file name, ...).
 */
public interface PayloadDescriptor extends Descriptor {
}

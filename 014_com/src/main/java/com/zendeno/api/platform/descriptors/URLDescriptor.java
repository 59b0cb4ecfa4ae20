package com.zendeno.api.platform.descriptors;

/**
 * Describes a URL, as recorded for web requests.
 */
public interface URLDescriptor extends Descriptor {
}

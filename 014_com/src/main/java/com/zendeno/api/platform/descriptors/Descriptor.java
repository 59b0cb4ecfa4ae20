package com.zendeno.api.platform.descriptors;

/**
 * Something a profiling view shows a node for: a class, an array type, a method, a payload,
 * a package or a URL. Each describes itself in the text the views show.
 */
public interface Descriptor {
    String getDescription();
}

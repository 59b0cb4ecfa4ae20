/*
 * Read-only pairing of a name with an untyped value.
 */
package com.zendeno.attach.monitor;

public interface NamedValue
{
    String getName();

    Object getValue();
}

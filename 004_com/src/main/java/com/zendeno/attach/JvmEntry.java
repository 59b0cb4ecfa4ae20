package com.zendeno.attach;

/**
 * A JVM in the list a remote attach session shows: a JVM that can be attached to, or one that
 * is already profiled.
 */
public interface JvmEntry {
}

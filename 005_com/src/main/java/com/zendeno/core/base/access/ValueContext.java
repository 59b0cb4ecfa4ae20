package com.zendeno.core.base.access;

/**
 * The context a {@link com.zendeno.core.snapshot.ValueLookup} resolves a single value in. Lookups
 * only pass it through; no caller asks it for anything.
 */
public interface ValueContext {
}

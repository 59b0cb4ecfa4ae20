package com.zendeno.core.query;

/**
 * Options handed on with a live expression query or a live custom grouping. The requests only keep
 * and return them; no setting is read from them yet.
 */
public final class LiveExpressionOptions {
}

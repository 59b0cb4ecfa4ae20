package com.zendeno.telemetry2;

/**
 * Marks an inner node of a path tree: PathTreeBuilder reuses such nodes for equal path entries and
 * sorts them before the other top-level nodes.
 */
public interface Folder {
}

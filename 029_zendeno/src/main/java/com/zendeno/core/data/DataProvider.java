package com.zendeno.core.data;

/**
 * A source of profiling data: the sessions and snapshots whose recorded data the analysis reads.
 */
public interface DataProvider {
}

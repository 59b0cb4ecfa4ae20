/*
 * One non-heap memory sample at an integer time, with committed and used values for the metaClass
 * and metaNonClass areas.
 */
package com.zendeno.core.jfr

internal data class NonHeapTelemetryEntry(val time: Int,
                                          val metaClassCommitted: Int,
                                          val metaClassUsed: Int,
                                          val metaNonClassCommitted: Int,
                                          val metaNonClassUsed: Int)

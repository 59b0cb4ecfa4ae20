/*
 * A sample count paired with a value that the call-graph builder accumulates.
 */
package com.zendeno.frontend.callgraph

data class Values(
    val count: Int,
    val value: Long
)

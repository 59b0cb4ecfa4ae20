/*
 * Holds the hit count and value that one call-tree sample adds to a graph node or edge.
 */
package com.zendeno.frontend.graph

data class Values(val count : Int, val value : Long)

/*
 * Pairs a hit count with a value, as the recursion-cost helpers return.
 */
package com.zendeno.frontend.callgraph

data class CountValue(val count : Int, val value : Long) {
    override fun toString(): String = "Values(count=$count, value=$value)"
}

/*
 * Returns the smallest value stored under any of the given keys. A missing key counts as
 * Long.MAX_VALUE, which is also the result when no keys are given.
 */
package com.zendeno.core.recording

object EventLookup {
  private fun computeMinValue(map: Map<String, Long>, vararg keys: String): Long {
    val values = ArrayList<Long>(keys.size)

    for (key in keys) {
      val result = map.getOrDefault(key, Long.MAX_VALUE)
      values.add(result)
    }

    return (values.minOrNull() ?: Long.MAX_VALUE)
  }

  public fun findMinValue(map: Map<String, Long>, vararg keys: String): Long {
    return computeMinValue(map, *keys)
  }
}

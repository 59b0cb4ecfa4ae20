/*
 * A base sink handler whose resolved value is always null.
 */
package com.zendeno.core.recording

abstract class VoidValue : SinkHandler<Any?>() {
  override fun resolveValue(): Any? = nullValue()

  fun nullValue(): Void? = null
}

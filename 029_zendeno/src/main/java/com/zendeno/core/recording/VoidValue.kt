package com.zendeno.core.recording

abstract class VoidValue : SinkHandler<Any?>() {
  /**
   * Subclasses always prepare null as their data.
   */
  override fun prepareData(): Any? = nullValue()

  fun nullValue(): Void? = null
}

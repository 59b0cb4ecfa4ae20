package com.zendeno.core.recording

class NullFunction : SinkHandler<Any?>() {
  /**
   * No callback is created, so this handler never receives items.
   */
  override fun createCallback(name: String, items: List<*>): Function1<*, *>? = null

  override fun prepareData(): Any? = defaultResult()

  fun defaultResult(): SinkFunction.Result {
    // The default result reports no success and carries no value.
    return SinkFunction.Result(false, null)
  }
}

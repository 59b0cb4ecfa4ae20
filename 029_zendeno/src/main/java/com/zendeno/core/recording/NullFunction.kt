/*
 * A sink handler that registers no callbacks and always resolves to a State built from false and
 * null.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.flightrecorder.parser.ValueField

class NullFunction : SinkHandler<ProbeSession.State>() {
  override fun createCallback(name: String, items: List<ValueField>): ((Array<Any?>) -> Unit)? = null

  override fun resolveValue(): ProbeSession.State = defaultResult()

  fun defaultResult(): ProbeSession.State {
    return ProbeSession.State(false, null)
  }
}

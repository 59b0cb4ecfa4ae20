package com.zendeno.core.recording

import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * Stands for a sampling handler that is switched off: it takes no events and reports that nothing
 * was sampled.
 */
class NullBoolean : SinkHandler<Boolean>() {

  override fun createCallback(eventType: String, structure: List<ValueField>): ((Array<Any?>) -> Unit)? = null

  override fun resolveValue(): Boolean = false
}

/*
 * Ignores the event type and schema and always returns the shared NoOpHandler. It matches the
 * handler-factory type that ThreadWaitFactory takes, so no extra per-row work is done.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal object NoOpHandlerFactory :
    Function2<String, List<ValueField>, Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit>> {
    override fun invoke(
        eventType: String, schema: List<ValueField>,
    ): Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> =
        NoOpHandler
}

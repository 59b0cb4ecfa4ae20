/*
 * Builds handlers for monitor-wait and thread-park events: given an event name and its field
 * layout, it resolves typed accessors once and returns a MonitorWaitHandler bound to them, or
 * IgnoreHandler.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.buffer.RollingList
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.EventKind
import com.zendeno.core.model.ProfileEvent
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal class MonitorHandlerFactory(
    private val enabled: Boolean,
    private val owner: SnapshotReader,
    private val ring: RollingList<ProfileEvent>,
) : (String, List<ValueField>) -> ((Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit) {
    override fun invoke(eventName: String, fields: List<ValueField>) = createHandler(eventName, fields)

    fun createHandler(eventName: String, fields: List<ValueField>): (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit {
        // Since && binds tighter than ||, this is true when disabled or when the name matches
        // neither supported event.
        if (!enabled || eventName != "jdk.JavaMonitorWait" && eventName != "jdk.ThreadPark") return IgnoreHandler
        val addressAccessor = TypedFieldAccessor.forAttribute(JdkAttributes.MONITOR_ADDRESS, fields)
        val isPark = eventName == "jdk.ThreadPark"
        // Park events carry the class in parkedClass, wait events in monitorClass.
        val classAccessor = TypedFieldAccessor.forIdentifier(
            if (isPark) "parkedClass" else "monitorClass", UnitLookup.CLASS, fields
        )
        val kind = if (isPark) EventKind.PARKED else EventKind.WAITING
        // Both accessors are required; a layout lacking either field yields IgnoreHandler.
        if (addressAccessor == null || classAccessor == null) return IgnoreHandler
        return MonitorWaitHandler(addressAccessor, classAccessor, owner, ring, kind)
    }
}

/*
 * The concrete event entry: one JMC type with its fields, a total that callers set, and a capped
 * list of sample items.
 */
package com.zendeno.core.field.accessor

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

class EventBucket(
    override val parent: ModelNode,
    override var type: IType<IItem>,
    override val fields: MutableList<ValueField>
) : EventEntry {
    override var total = 0L
    override val items = mutableListOf<IItem>()

    // Keeps at most the session's maximum number of sample items.
    fun fillItems(items: Array<IItem>, session: RecordingSession) {
        // If the list already holds maxEvents or more, room is zero or negative and nothing is
        // added. For example, with a maximum of 100 and 95 held, only the first 5 new items are
        // kept.
        val room = session.maxEvents - this.items.size
        if (room > 0) this.items.addAll(items.take(room))
    }
}

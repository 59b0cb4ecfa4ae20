/*
 * Keeps one event type's place in the event tree, along with its fields, a total count and a
 * sample of items capped by the recording's capacity.
 */
package com.zendeno.core.event

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.flightrecorder.parser.ValueField

class EventCollectionImpl(
    override val parent: TreeNode,
    override var type: IType<IItem>,
    override val fields: List<ValueField>
) : EventCollection {

    override var count = 0L
        set(value) {
            field = value
            // The kept items are dropped once the count goes beyond them
            if (value > items.size) {
                items.clear()
            }
        }

    override val items = mutableListOf<IItem>()

    /**
     * Adds at most capacity minus the number of items already kept. With capacity 10000 and 9990
     * kept, only the first 10 of the batch are added.
     */
    fun addItems(items: Array<IItem>, recording: JfrRecording) {
        val remaining = recording.capacity - this.items.size
        if (remaining <= 0) return
        this.items.addAll(items.take(remaining))
    }

    override fun toString(): String {
        return "JfrEventCollectionImpl(type=" + type + ")"
    }
}

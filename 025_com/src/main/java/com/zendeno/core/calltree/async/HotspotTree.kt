package com.zendeno.core.calltree.async

import com.zendeno.agent.probe.payload.SecondaryPayload
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.PayloadEntry
import com.zendeno.core.tree.Expandable2
import java.util.Objects

/**
 * Top node of a payload hot spot tree, labelled by a payload description. The secondary payloads
 * of the merged payloads are kept as its entries, one per description and type.
 */
class HotspotTree(val description: String) : CallTreeNode2(0L, 0), Expandable2 {

    override fun getName(): String = description

    private val payloads = ArrayList<PayloadEntry>()

    override fun getEntries(): List<PayloadEntry> = payloads

    /**
     * The child for the given key (an operation kind line below the synthetic node method),
     * created on first use.
     */
    fun addOrGetPayloadChild(key: ObjectLocation, factory: CallTreeNode2.NodeFactory): CallTreeNode2 =
        findOrAppendChild(key, factory)

    /**
     * Creates the entry on first sight, so the first payload is merged like every later one.
     */
    fun addPayload(payload: SecondaryPayload) {
        var entry = payloads.firstOrNull { Objects.equals(it.description, payload.description) && it.type == payload.type }
        if (entry == null) {
            entry = PayloadEntry(payload.type, payload.descriptor)
            payloads.add(entry)
        }
        entry.merge(payload)
    }
}

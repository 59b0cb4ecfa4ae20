/*
 * Node registry that also keeps an id-to-string map, which answers getFromAdditionalDataPool; the
 * two reset methods each swap in a fresh empty map, one for the inherited nodes and one for this
 * data.
 */
package com.zendeno.core.b.d.data;

import com.zendeno.agent.probe.NodeRegistry;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
class AdditionalDataPool extends NodeRegistry.NodeRegistryImpl {

    private Int2ObjectOpenHashMap<String> additionalData = new Int2ObjectOpenHashMap<>();

    public void resetPool() {
        this.nodes = new Int2ObjectOpenHashMap<>();
    }

    public void resetAdditionalData() {
        this.additionalData = new Int2ObjectOpenHashMap<>();
    }

    @Override
    public String getFromAdditionalDataPool(int id) {
        // Gives null for an id that was never put, because that is the map's default return value.
        return this.additionalData.get(id);
    }

    public void putAdditionalData(int id, String str) {
        // Putting an id again replaces its earlier string.
        this.additionalData.put(id, str);
    }
}

package com.zendeno.core.b.d.data;

import com.zendeno.agent.probe.DataPool;
import com.zendeno.agent.util.collections.IntHashMap;

class AdditionalDataPool extends DataPool.StringPool {

    private IntHashMap<String> additionalData = new IntHashMap<>();

    /**
     * Drops all pooled strings by swapping in a fresh map; additional data is kept and has its own
     * reset.
     */
    public void resetPool() {
        this.pool = new IntHashMap<>();
    }

    public void resetAdditionalData() {
        this.additionalData = new IntHashMap<>();
    }

    @Override
    public String getFromAdditionalDataPool(int id) {
        return this.additionalData.get(id);
    }

    public void putAdditionalData(int id, String str) {
        this.additionalData.put(id, str);
    }
}

package com.zendeno.agent.probe.events;

public interface AdditionalDataSource {

    /**
     * Returns the additional data value at the given zero-based index.
     *
     * @param index the zero-based index into the list of additional values.
     * @return the data value.
     */
    Object getAdditionalValue(int index);

    /**
     * Any non-Integer value, including null, reads as 0.
     */
    default int getAdditionalInt(int i) {
        Object o = getAdditionalValue(i);
        return o instanceof Integer ? (Integer)o : 0;
    }
}

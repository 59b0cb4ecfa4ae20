package com.zendeno.agent.probe.event;

/**
 * A recorded value with numbered attribute slots: probe events keep them as attributes, control
 * objects as additional data. {@link BaseProbeEvent#writeAdditionalValues} reads the slots through this.
 */
public interface ProbeValue {

    default Object getAttribute(int typeId) {
        return getAdditionalDataAt(typeId);
    }

    default Object getAdditionalDataAt(int index) {
        return null;
    }

    /**
     * An int slot; a slot that holds no number reads as 0.
     */
    default int getAdditionalInt(int typeId) {
        Object value = getAttribute(typeId);
        return value instanceof Number ? ((Number)value).intValue() : 0;
    }
}

package com.zendeno.core.engine;

/**
 * Maps the ids, keys and addresses read from a stored snapshot or stream to the ones of the
 * running session. A context built with an id remapper overrides map (and unmap); the reading
 * code asks for mapId, mapKey, translateId or resolveId, which all go through map. Addresses are
 * kept as read unless mapAddress is overridden. DEFAULT keeps everything as read.
 */
public abstract class ReadContext implements AddressTranslator {
    public static final ReadContext DEFAULT = new ReadContext() {
    };

    /**
     * How a heap record is read.
     */
    public enum Mode {
    }

    public long map(long value) {
        return value;
    }

    public long unmap(long value) {
        return value;
    }

    public long mapId(long id) {
        return map(id);
    }

    public long mapKey(long key) {
        return map(key);
    }

    public long translateId(long id) {
        return map(id);
    }

    public long resolveId(long id) {
        return map(id);
    }

    public long mapAddress(long address) {
        return address;
    }

    /**
     * A location read from a stream (e.g. a thread dump frame) is translated forward with map.
     */
    public long toPhysical(long virtual) {
        return map(virtual);
    }

    public long toVirtual(long physical) {
        return unmap(physical);
    }
}

/*
 * Mutable key that pairs a thread-or-monitor entry type with a time, comparing and hashing on both
 * fields; set overwrites both and returns the same instance, so a single key object can be reused
 * across lookups.
 */
package com.zendeno.frontend.locking;

public class HistoryKey {
    enum EntryType {
        THREAD,
        MONITOR
    }
    
    private EntryType type;
    private long time;
    
    /**
     * Leaves type null, so hashCode fails until set or the two-argument constructor supplies a
     * type.
     */
    public HistoryKey() {
    }

    public HistoryKey(EntryType type, long time) {
        this.type = type;
        this.time = time;
    }

    public EntryType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public HistoryKey set(EntryType type, long time) {
        this.type = type;
        this.time = time;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryKey that = (HistoryKey) o;

        if (time != that.time) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // The usual long folding: the high and low 32 bits are XORed so that both halves affect
        // the hash. Changing a key that is already stored in a hash collection makes it
        // unreachable there.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}

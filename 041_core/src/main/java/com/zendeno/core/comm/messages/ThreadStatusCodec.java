/*
 * Maps thread states to wire ids, display labels, string keys and an active flag, and looks a
 * state up by key, label or id. RUNNING is the fallback for a null key or label, and unknown input
 * returns null from every lookup.
 */
package com.zendeno.core.comm.messages;

public enum ThreadStatusCodec implements KeyedValue {

    /**
     * Ids do not follow declaration order (ALL is 4 and NET_IO is 5), so ordinal() cannot stand in
     * for getId().
     */
    ALL(4, "All states ", "all", true),
    RUNNING(1, "Runnable ", "running", true),
    SLEEPING(2, "Waiting ", "waiting", false),
    BLOCKING(3, "Blocked ", "blocking", false),
    NET_IO(5, "Net IO ", "netio", false);
    /**
     * ALL is left out, so this array holds the four single states.
     */
    public static ThreadStatusCodec[] SELECTABLE = new ThreadStatusCodec[]{RUNNING, SLEEPING, BLOCKING, NET_IO};

    public static ThreadStatusCodec fromKey(String key) {
        if (key == null) {
            return RUNNING;
        }
        ThreadStatusCodec[] values = values();
        for (int i = 0; i < values.length; i++) {
            ThreadStatusCodec t = values[i];
            if (t.getKey().equals(key)) {
                return t;
            }
        }
        return null;
    }

    public static ThreadStatusCodec fromLabel(String label) {
        if (label == null) {
            return RUNNING;
        }
        ThreadStatusCodec[] values = values();
        for (int i = 0; i < values.length; i++) {
            ThreadStatusCodec t = values[i];
            // Only the stored label is trimmed, so "Waiting" finds SLEEPING.
            if (t.getLabel().trim().equals(label)) {
                return t;
            }
        }
        return null;
    }

    /**
     * For example, fromId(4) returns ALL, while an id such as 0 returns null rather than throwing.
     */
    public static ThreadStatusCodec fromId(int id) {
        ThreadStatusCodec[] values = values();
        for (int i = 0; i < values.length; i++) {
            ThreadStatusCodec t = values[i];
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    private int id;
    private String label;
    private String key;
    private boolean active;

    ThreadStatusCodec(int id, String label, String key, boolean active) {
        this.id = id;
        this.label = label;
        this.key = key;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public boolean isActive() {
        return active;
    }

    public String toString() {
        return this.label;
    }

}

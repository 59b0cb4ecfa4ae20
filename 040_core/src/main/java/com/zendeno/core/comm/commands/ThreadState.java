/*
 * Names the thread states that profiling views can filter on, each with an id, a display label, a
 * short key and a selectable flag. ALL is declared first but has id 4, RUNNING, SLEEPING and
 * BLOCKING have ids 1 to 3, and NET_IO has 5, so ids cannot be taken from ordinals. fromKey,
 * fromLabel and fromId map values back to a constant. Null text gives RUNNING, and an unmatched
 * value gives null.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ThreadState extends Enum_<ThreadState> implements Keyed {

    /**
     * Only ALL and RUNNING are built with selectable set to true.
     */
    public static final ThreadState ALL = new ThreadState("ALL", 0, 4, "All states ", "all", true);
    public static final ThreadState RUNNING = new ThreadState("RUNNING", 1, 1, "Runnable ", "running", true);
    public static final ThreadState SLEEPING = new ThreadState("SLEEPING", 2, 2, "Waiting ", "waiting", false);
    public static final ThreadState BLOCKING = new ThreadState("BLOCKING", 3, 3, "Blocked ", "blocking", false);
    public static final ThreadState NET_IO = new ThreadState("NET_IO", 4, 5, "Net IO ", "netio", false);
    private int id;
    private String label;
    private String key;
    private boolean selectable;
    private static final ThreadState constants[] = {
        ALL, RUNNING, SLEEPING, BLOCKING, NET_IO
    };
    /**
     * Holds every state except ALL, in declaration order.
     */
    public static ThreadState nonAllStates[] = {
        RUNNING, SLEEPING, BLOCKING, NET_IO
    };

    public static ThreadState[] values(){
        return constants.clone();
    }

    public static ThreadState valueOf(String s){
        return (ThreadState) Enum_.valueOf(ThreadState.class, s);
    }

    public static ThreadState fromKey(String s){
        if(s == null) {
            return RUNNING;
        }

        for(int i = 0, l = constants.length; i < l; i++) {
            final ThreadState ts = constants[i];
            if (ts.getKey().equals(s)) {
                return ts;
            }
        }

        return null;
    }

    /**
     * Stored labels end in a space and are trimmed before the exact comparison, so Blocked gives
     * BLOCKING. The caller's text is not trimmed.
     */
    public static ThreadState fromLabel(String s){
        if(s == null) {
            return RUNNING;
        }

        for(int i = 0, l = constants.length; i < l; i++) {
            final ThreadState ts = constants[i];
            if (ts.getLabel().trim().equals(s)) {
                return ts;
            }
        }

        return null;
    }

    /**
     * This lookup has no default value: id 0, or any id above 5, returns null, while fromId(4)
     * returns ALL.
     */
    public static ThreadState fromId(int i){
        for(int j = 0, l = constants.length; j < l; j++) {
            final ThreadState ts = constants[j];
            if (ts.getId() == i) {
                return ts;
            }
        }

        return null;
    }

    private ThreadState(String name, int ordinal, int i, String s, String s1, boolean f){
        super(name, ordinal);
        id = i;
        label = s;
        key = s1;
        selectable = f;
    }

    public int getId(){
        return id;
    }

    public String getKey(){
        return key;
    }

    public String getLabel(){
        return label;
    }

    public boolean isSelectable(){
        return selectable;
    }

    public String toString(){
        return label;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(ThreadState.class, values());
    }
}

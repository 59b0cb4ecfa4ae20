/*
 * Lists thread states used to filter profiling data, each with a wire id, a display label, a
 * lookup key and a selectable flag. fromKey and fromId resolve stored keys or received ids back to
 * constants.
 */
package com.zendeno.core.comm.message;

public enum ThreadState implements Selectable
{
    /**
     * Declaration order differs from id order: ALL has ordinal 0 but id 4. fromId therefore
     * matches on getId, and ordinal cannot stand in for the id.
     */
    ALL(4, "All states ", "all", true),
    RUNNING(1, "Runnable ", "running", true),
    SLEEPING(2, "Waiting ", "waiting", false),
    BLOCKING(3, "Blocked ", "blocking", false),
    NET_IO(5, "Net IO ", "netio", false);

    private ThreadState(int id, String label, String key, boolean selectable)
    {
        this.id = id;
        this.label = label;
        this.key = key;
        this.selectable = selectable;
    }
    
    /**
     * Every state except ALL, in declaration order.
     */
    public static ThreadState[] specificStates = {RUNNING, SLEEPING, BLOCKING, NET_IO};
    
    public static ThreadState fromKey(String key)
    {
        // A null key defaults to RUNNING rather than ALL, while an unknown key returns null.
        if (key == null)
            return ThreadState.RUNNING;
        
        for (ThreadState state : ThreadState.values())
        {
            if (state.getKey().equals(key))
                return state;
        }
        return null;
    }

    public static ThreadState fromId(int id)
    {
        for (ThreadState state : ThreadState.values())
        {
            if (state.getId() == id)
                return state;
        }
        // An id with no constant, e.g. 0 or 6, returns null rather than throwing.
        return null;
    }
    
    private int id;
    private String label, key;
    private boolean selectable;
    
    public int getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public String getKey()
    {
        return key;
    }
    
    public boolean isSelectable()
    {
        return selectable;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
};

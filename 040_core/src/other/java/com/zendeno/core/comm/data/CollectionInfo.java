/*
 * Carries a collection of ExtendedProfilingEvent objects with includeAll and recursive flags, all
 * set once in the constructor and exposed by getters; the command reports itself as neither
 * unbounded nor local.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.heap.ExtendedProfilingEvent;

import java.util.Collection;

public class CollectionInfo extends AgentCommand
{
    /**
     * Creates a CollectionInfo object.
     *
     */
    public CollectionInfo(
            Collection<ExtendedProfilingEvent> classes, boolean includeAll, boolean recursive)
    {
        this.classes = classes;
        this.includeAll = includeAll;
        this.recursive = recursive;
    }

    /**
     * Returns the classes passed to the constructor.
     *
     * @return a Collection of ExtendedProfilingEvent objects.
     */
    public Collection<ExtendedProfilingEvent> getClasses()
    {
        // Returns the same collection reference that was passed to the constructor.
        return classes;
    }

    public boolean isUnbounded()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }

    public boolean isIncludeAll()
    {
        return includeAll;
    }

    public boolean isRecursive()
    {
        return recursive;
    }

    private Collection<ExtendedProfilingEvent> classes;

    private boolean includeAll;
    
    private boolean recursive;

}

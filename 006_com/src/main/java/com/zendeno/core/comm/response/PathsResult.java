/*
 * Result holding either only an enabled flag or a reference path with a recursive flag, depending
 * on the constructor. It reports itself as blocking and cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.ReferencePath;

public class PathsResult extends ProfilingData {
    private ReferencePath target;
    private boolean recursive;
    private boolean enabled;

    /**
     * This constructor leaves target null and recursive false; the path constructor leaves enabled
     * false.
     */
    public PathsResult(boolean enabled)
    {
        this.enabled = enabled;
    }

    public PathsResult(ReferencePath referencePath, boolean recursive) {
        this.target = referencePath;
        this.recursive = recursive;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public boolean getRecursive()
    {
        return recursive;
    }

    public ReferencePath getTarget()
    {
        return target;
    }

    public boolean isBlocking()
    {
        return true;
    }

    public boolean isCacheable()
    {
        return true;
    }
}

package com.zendeno.core.model;

/**
 * Count and summed shallow size for one group of instances.
 */
public interface InstanceStats
{
    /**
     * @return the number of instances
     */
    public long getInstanceCount();

    /**
     * @return the total shallow size of the instances
     */
    public long getShallowSize();
}

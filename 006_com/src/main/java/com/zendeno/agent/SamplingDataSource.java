/*
 * Source of sample values, a threshold percentage, a perm gen size and a descriptions list.
 */
package com.zendeno.agent;

import java.util.List;

public interface SamplingDataSource {

    public int[] getSamples();
    public int getThresholdPercent();

    public long getPermGenSize();

    public List getDescriptions();
}

/*
 * Sends timed samples as groups that each hold exactly one member.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.calltree.request.FlaggedLong;

import java.util.Collections;

public class TimedSampleMessage extends GroupedSamplesMessage
{
    /**
     * Each call adds a group keyed by timestamp holding one FlaggedLong; two calls with the same
     * timestamp still make two separate groups.
     */
    public void addTimedSample(long timestamp, long id, boolean selected)
    {
        addGroup(timestamp, Collections.singletonList(new FlaggedLong(id, selected)));
    }
}

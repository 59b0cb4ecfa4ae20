/*
 * Deferred payload that also counts merged primary calls which carried a time at index 4, and
 * writes that count as one int.
 */
package com.zendeno.agent.probe.payload;

import java.io.DataOutputStream;
import java.io.IOException;

public class TimedCountPayload extends DeferredPayloadInfo
{
    //~ Instance fields --------------------------------------------------------

    private int timedCount;

    //~ Constructors -----------------------------------------------------------

    TimedCountPayload(BasePayloadInfo descriptionPayload)
    {
        super(descriptionPayload);
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void writeTimedCount(DataOutputStream outputStream)
        throws IOException
    {
        outputStream.writeInt(timedCount);
    }

    @Override
    public void merge(BasePayloadInfo probePayloadInfo)
    {
        super.merge(probePayloadInfo);

        // From another TimedCountPayload, its running count is added. Otherwise the primary count
        // is added only when getTime(4) > 0. Example: count 3 with time 0 adds nothing.
        if (probePayloadInfo instanceof TimedCountPayload)
        {
            timedCount += ((TimedCountPayload)probePayloadInfo).timedCount;
        }
        else
        {
            if (probePayloadInfo.getTime(4) > 0)
            {
                timedCount += probePayloadInfo.getPrimaryCount();
            }
        }
    }
}

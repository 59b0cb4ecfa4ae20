/*
 * Extends a deferred payload with a set of secondary payloads. Each incoming secondary is either
 * folded into an equal stored copy or added as a clone. merge first applies the inherited merge,
 * then passes each of the other payload's secondaries through addSecondary. write appends the
 * secondaries after the inherited fields only when asked.
 */
package com.zendeno.agent.probe.payload;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AggregatedPayloadInfo extends DeferredPayloadInfo
{
    /**
     * Maps each stored payload to itself, so an equal incoming payload can fetch the stored
     * instance. Equality here is descriptor text, call tree id, thread id and type. The map stays
     * null until the first secondary arrives.
     */
    private Map<BasePayloadInfo, BasePayloadInfo> secondaryPayloads;

    AggregatedPayloadInfo(BasePayloadInfo p)
    {
        super(p);
    }

    public int getClassMarker()
    {
        return CLASS_MARKER_WITH_SECONDARY;
    }

    public Collection<BasePayloadInfo> getSecondaryPayloads()
    {
        return secondaryPayloads == null
                ? null
                : secondaryPayloads.keySet();
    }

    private void addSecondary(BasePayloadInfo newPayload)
    {
        if (secondaryPayloads == null)
            secondaryPayloads = new HashMap<BasePayloadInfo, BasePayloadInfo>(5);

        BasePayloadInfo storedPayload = secondaryPayloads.get(newPayload);
        if (storedPayload == null)
        {
            // A clone is stored so that later merges into it leave the caller's payload untouched.
            storedPayload = (BasePayloadInfo) newPayload.clone();
            secondaryPayloads.put(storedPayload, storedPayload);
        } else
        {
            storedPayload.merge(newPayload);
        }
    }

    public void merge(BasePayloadInfo b)
    {
        super.merge(b);
        addAllSecondaries(b);
    }

    private void addAllSecondaries(BasePayloadInfo b)
    {
        if (b.getSecondaryPayloads() != null)
            for (BasePayloadInfo payload : b.getSecondaryPayloads())
            {
                addSecondary(payload);
            }
    }

    public void write(DataOutput out, boolean writeSecondaries) throws IOException
    {
        super.write(out, writeSecondaries);
        if (writeSecondaries)
        {
            NestedPayloadInfo.writeSecondaries(getSecondaryPayloads(), out);
        }
    }

}

/*
 * Collects secondary payloads into a map where equal payloads are folded into one stored instance,
 * and collects secondary events in a separate list. The constructor either takes timing and ids
 * from the context through ProbeHandler or copies the call tree id and thread id from a given
 * origin. write appends the secondaries only when compress is true, using the boolean-terminated
 * layout of NestedPayloadInfo.writeSecondaries. Its class marker is 2, which
 * DeferrablePayloadInfo.create maps to NestedPayloadInfo, so that class reads the secondaries
 * back. mergeSecondaries and addAllDescriptors lock on the instance, but addSecondary on its own
 * does not.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.Origin;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositePayloadInfo extends BasePayloadInfo
{
    //~ Instance fields --------------------------------------------------------

    private Map<BasePayloadInfo, BasePayloadInfo> secondaryMap;
    /**
     * Holds secondary events in the order they were added. It stays null until an event is added,
     * and clearItems sets it back to null, so getItems can return null.
     */
    private List<SecondaryEvent> items;

    //~ Constructors -----------------------------------------------------------

    protected CompositePayloadInfo(ProbeContext ctx, String description, Origin origin)
    {
        super(ctx, description);
        // With no origin, timing and ids come from the context. Otherwise only the call tree id
        // and the thread id are copied from the origin.
        if (origin == null)
        {
            ProbeHandler.fillTimingAndId(ctx, this);
        }
        else
        {
            setCallTreeId(origin.getCallTreeId());
            setThreadId(origin.getThreadId());
        }
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void write(DataOutput outputStream, boolean compress)
        throws IOException
    {
        super.write(outputStream, compress);

        // Secondaries are written only in compressed form. writeSecondaries still writes the
        // closing false when there are none, so a reader always finds the terminator.
        if (compress)
        {
            NestedPayloadInfo.writeSecondaries(getSecondaryPayloads(), outputStream);
        }
    }

    public int getClassMarker()
    {
        // Marker 2 is also the marker of NestedPayloadInfo, and DeferrablePayloadInfo.create(2)
        // builds that class.
        return 2;
    }

    public Collection<BasePayloadInfo> getSecondaryPayloads()
    {
        // Returns the map's live key view, or null when nothing was ever added.
        return secondaryMap == null ? null : secondaryMap.keySet();
    }

    public List<SecondaryEvent> getItems()
    {
        return items;
    }

    public void clearItems()
    {
        items = null;
    }

    public void addSecondary(BasePayloadInfo secondaryPayloadInfo)
    {
        // Invalid payloads are dropped without a trace.
        if (secondaryPayloadInfo.isInvalid())
        {
            return;
        }

        if (secondaryMap == null)
        {
            secondaryMap = new HashMap<BasePayloadInfo, BasePayloadInfo>(5);
        }

        // Keys and values are the same object, so get returns the stored instance that the
        // argument is folded into. Example: adding a, then b where b.equals(a), leaves one entry a
        // with b merged into it, and b itself is not kept.
        BasePayloadInfo spi = secondaryMap.get(secondaryPayloadInfo);
        if (spi == null)
        {
            secondaryMap.put(secondaryPayloadInfo, secondaryPayloadInfo);
        }
        else
        {
            spi.merge(secondaryPayloadInfo);
        }
    }

    public void addItem(SecondaryEvent secondaryEvent)
    {
        // Ignored events are skipped here, but addItems adds events without this check.
        if (secondaryEvent.isIgnored())
        {
            return;
        }

        if (items == null)
        {
            items = new ArrayList<SecondaryEvent>(5);
        }

        items.add(secondaryEvent);
    }

    public void addItems(Collection<SecondaryEvent> secondary)
    {
        if (secondary == null)
        {
            return;
        }

        // When the list is null, the argument is copied into a new list, so later changes to the
        // argument's collection do not show up.
        if (items == null)
        {
            items = new ArrayList<SecondaryEvent>(secondary);
        }
        else
        {
            items.addAll(secondary);
        }
    }

    public void mergeSecondaries(Collection<? extends BasePayloadInfo> secondary)
    {
        if (secondary == null)
        {
            return;
        }

        // The whole batch runs under this instance's monitor. Direct calls to addSecondary from
        // elsewhere take no lock.
        synchronized (CompositePayloadInfo.this)
        {
            for (BasePayloadInfo payload : secondary)
            {
                addSecondary(payload);
            }
        }
    }

    public void addAllDescriptors(Map<String, ProbeDescriptor> cache)
    {
        super.addAllDescriptors(cache);

        if (secondaryMap != null)
        {
            // Uses the same monitor as mergeSecondaries, so this iteration cannot run alongside a
            // batch merge.
            synchronized (CompositePayloadInfo.this)
            {
                for (BasePayloadInfo s : secondaryMap.keySet())
                {
                    s.addAllDescriptors(cache);
                }
            }
        }
    }

    @Override
    public Object clone()
    {
        CompositePayloadInfo compositePayloadInfo = (CompositePayloadInfo)super.clone();

        // The clone gets its own map of cloned secondaries, so merging into the clone leaves the
        // original's secondaries unchanged. items is not rebuilt here.
        if (secondaryMap != null)
        {
            compositePayloadInfo.secondaryMap = new HashMap<BasePayloadInfo, BasePayloadInfo>(secondaryMap.size());
            for (BasePayloadInfo payloadInfo : secondaryMap.keySet())
            {
                BasePayloadInfo clonedInfo = (BasePayloadInfo)payloadInfo.clone();
                compositePayloadInfo.secondaryMap.put(clonedInfo, clonedInfo);
            }
        }

        return compositePayloadInfo;
    }
}

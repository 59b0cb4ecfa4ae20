/*
 * Describes one quantity that hotspots can be computed from: an accessor key for an item
 * attribute, the describable source it belongs to, and a HotspotType that turns the read quantity
 * into a long. readValue fetches the attribute through a per-instance member accessor cache. Event
 * count is the exception: no attribute is read and the type is given null. The shared
 * EVENT_COUNT_SCALE has neither key nor source.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.frontend.views.jfr.JfrMessages;
import com.zendeno.frontend.views.jfr.MemberAccessorCache;

import org.openjdk.jmc.common.IDescribable;
import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class HotspotScale
{
    public static final HotspotScale EVENT_COUNT_SCALE = new HotspotScale(null, null, HotspotType.EVENT_COUNT);
    
    private IAccessorKey<IQuantity> accessorKey;
    private IDescribable source;
    private HotspotType type;
    /**
     * Each scale has its own cache; it is not shared between instances.
     */
    private MemberAccessorCache calculator = new MemberAccessorCache();

    public HotspotScale(IAccessorKey<?> accessorKey, IDescribable source, HotspotType type)
    {
        this.accessorKey = castKey(accessorKey);
        this.source = source;
        this.type = type;
    }
    
    public IAccessorKey<IQuantity> getAccessorKey()
    {
        return accessorKey;
    }
    
    public IDescribable getSource()
    {
        return source;
    }
    
    public HotspotType getType()
    {
        return type;
    }
    
    public long readValue(IItem item)
    {
        IQuantity q;
        // Event count has no attribute to read, so the type receives null instead.
        if (type != HotspotType.EVENT_COUNT)
        {
            q = (IQuantity) calculator.getAccessor(item, getAccessorKey()).getMember(item);
        }
        else
        {
            q = null;
        }

        return scale(q);
    }
    
    public long scale(IQuantity q)
    {
    	return type.getValue(q);
    }
    
    private IAccessorKey<IQuantity> castKey(IAccessorKey<?> k)
    {
        return (IAccessorKey<IQuantity>) k;
    }

    public String getDescription()
    {
        // Event count has no source, so its description uses a fixed message instead of a source
        // name.
        if (type == HotspotType.EVENT_COUNT)
        {
            return JfrMessages.getString("calculate.hot.spots.event.counts");
        }
        else
        {
            return JfrMessages.getString("calculate.hot.spots.0", new Object[]{source.getName()});
        }
    }
}

/*
 * Caches JMC member accessors so repeated lookups for items of the same event type reuse one
 * accessor instead of asking the type again; the map compares types by identity.
 */
package com.zendeno.frontend.views.jfr;

import java.util.IdentityHashMap;
import java.util.Map;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.item.IType;

public class AccessorCache {
    private final Map<IType, IMemberAccessor<?, IItem>> accessors = new IdentityHashMap<>();

    public <T> IMemberAccessor<T, IItem> getAccessor(IItem item, IAttribute<? extends T> attribute) {
        return getAccessor(item, attribute.getKey());
    }

    @SuppressWarnings({"unchecked"})
    public <T> IMemberAccessor<T, IItem> getAccessor(IItem item, IAccessorKey<? extends T> key) {
        // One accessor is stored per item type, and the key passed on the first lookup for that
        // type decides it until clear() empties the map.
        return (IMemberAccessor<T, IItem>)accessors.computeIfAbsent(item.getType(), (t) -> t.getAccessor(key));
    }

    public void clear()
    {
        accessors.clear();
    }
}

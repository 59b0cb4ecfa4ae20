package com.zendeno.frontend.tree.node;

import com.zendeno.settings.ProbeType;

import java.util.Map;

/**
 * Resolves the display names of probe types, first from the known
 * probe types and then from an additionally registered name map.
 */
public class ProbeTypeNames
{
    /** Additional names by probe type. */
    private Map<Integer, String> nameMap;

    public void setNameMap(Map<Integer, String> nameMap)
    {
        this.nameMap = nameMap;
    }

    /**
     * Returns null for ids that are not known probe types.
     */
    public static String lookupName(int probeType)
    {
        ProbeType probe = ProbeType.fromCode(probeType);
        if (probe != null) return probe.getOperationName();

        return null;
    }

    public String getProbeTypeName(int probeType)
    {
        // Check the known probe types
        String val = lookupName(probeType);
        if (val != null) return val;

        // Check the additional names
        if (nameMap != null)
        {
            // A linear scan over the map, not a key lookup. The built-in names always come first,
            // so the map cannot override them.
            for (Map.Entry<Integer, String> entry : nameMap.entrySet())
            {
                if (entry.getKey().intValue() == probeType)
                {
                    return entry.getValue();
                }
            }
        }

        // Never returns null; unresolved ids get a fixed text.
        return "Unknown probe type";
    }
}

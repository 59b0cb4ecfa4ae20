/*
 * Lists the three allocation recording modes, each with a string key, a numeric code, a display
 * name and a description fetched through CoreMessages. The codes 1 to 3 serve CodedEnum, the keys
 * serve KeyedEnum and the descriptions serve DescribedEnum. toString returns the display name, so
 * anything that prints a constant shows that label. getEnumValues returns all the constants by way
 * of getValues.
 */
package com.zendeno.core.allocation;

import com.welneria.framework.enums.CodedEnum;
import com.welneria.framework.enums.DescribedEnum;
import com.welneria.framework.enums.EnumKey;
import com.welneria.framework.enums.KeyedEnum;
import com.zendeno.core.CoreMessages;

@EnumKey(key = "ALLOC_TREE_RECORDING")
public enum AllocRecordingType implements CodedEnum, DescribedEnum, KeyedEnum {
    /**
     * The modes run from the least to the most recorded data. By their descriptions, only
     * LIVE_AND_GCED supports every liveness mode in the views.
     */
    LIVE_ONLY("live", 1, CoreMessages.getString("alloc.tree.recording.type.live.only.radio"),
            CoreMessages.text("alloc.tree.recording.type.live.only",
                    "Only live objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. The liveness selector in those views will not work for modes that include garbage collected objects.")),
    /**
     * By its description, this mode covers garbage collected objects too, but shows only the
     * cumulated allocations of all classes and array types, at a lower memory cost than
     * LIVE_AND_GCED.
     */
    LIVE_AND_GCED_WO_CLASS_RES("liveAndGcNoClassResolution", 2,
            CoreMessages.getString("alloc.tree.recording.type.live.and.gced.without.class.resolution.radio"),
            CoreMessages.text("alloc.tree.recording.type.live.and.gced.without.class.resolution",
                    "Live and garbage collected objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. However, in the allocation tree views you can only see the cumulated allocations of all classes and array types.<p>This setting adds a considerable performance overhead, but consumes less memory than the \"Live and GCed objects\" setting.</p>")),
    LIVE_AND_GCED("liveAndGc", 3, CoreMessages.getString("alloc.tree.recording.type.live.and.gced.radio"),
            CoreMessages.text("alloc.tree.recording.type.live.and.gced",
                    "Live and garbage collected objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. All modes in the liveness selector in those views are supported.<p>This setting adds a considerable performance and memory overhead.</p>"));

    private final String key;
    private final int code;
    private final String displayName;
    private final String description;

    AllocRecordingType(String key, int code, String displayName, String description) {
        this.key = key;
        this.code = code;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * values() returns a new array on each call, so callers may change the result without
     * affecting other callers.
     */
    public AllocRecordingType[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        // The display name, not the constant name, is the string form. Use getKey or getCode where
        // a stable identifier is needed.
        return this.displayName;
    }

    @Override
    public Enum[] getEnumValues() {
        return getValues();
    }
}

/*
 * Lists the allocation tree recording settings, each with a string key, a numeric type id, a
 * localized label and a localized description, and exposes them through the framework's
 * describable, named and choice interfaces. toString returns the label, so list or combo displays
 * show the localized text rather than the constant name.
 */
package com.zendeno.core.alloctree;

import com.welneria.framework.listener.ChoiceEnum;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.DisplayName;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.CoreMessages;

@DisplayName(value="ALLOC_TREE_RECORDING")
public enum AllocTreeRecordingType implements Describable, NamedEnum, ChoiceEnum
{
	/**
	 * Each description is looked up under the same message key as its label, with the inline HTML
	 * string passed to CoreMessages.text as the second argument. The type ids 1 to 3 follow
	 * declaration order.
	 */
	LIVE_ONLY("live", 1, CoreMessages.getString("alloc.tree.recording.type.live.only"), CoreMessages.text("alloc.tree.recording.type.live.only", "Only live objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. The liveness selector in those views will not work for modes that include garbage collected objects.")),
	LIVE_AND_GCED_WO_CLASS_RES("liveAndGcNoClassResolution", 2, CoreMessages.getString("alloc.tree.recording.type.live.and.gced.without.class.resolution"), CoreMessages.text("alloc.tree.recording.type.live.and.gced.without.class.resolution", "Live and garbage collected objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. However, in the allocation tree views you can only see the cumulated allocations of all classes and array types.<p>This setting adds a considerable performance overhead, but consumes less memory than the \"Live and GCed objects\" setting.</p>")),
	LIVE_AND_GCED("liveAndGc", 3, CoreMessages.getString("alloc.tree.recording.type.live.and.gced"), CoreMessages.text("alloc.tree.recording.type.live.and.gced", "Live and garbage collected objects can be displayed by the <a href=\"zendeno.memory\">allocation tree views</a>. All modes in the liveness selector in those views are supported.<p>This setting adds a considerable performance and memory overhead.</p>"));

	private final String key;
	private final int typeId;
	private final String label;
	private final String description;

	AllocTreeRecordingType(String key, int typeId, String label, String description)
	{
		this.key = key;
		this.typeId = typeId;
		this.label = label;
		this.description = description;
	}

	@Override
	public int getTypeId()
	{
		return typeId;
	}

	@Override
	public String describe()
	{
		return description;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	/**
	 * values() returns a new array on each call, so callers may change the result without
	 * affecting the enum.
	 */
	public AllocTreeRecordingType[] getValues()
	{
		return values();
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * Returns the same constants as getValues, typed as Enum for the choice interface.
	 */
	@Override
	public Enum[] getEnumValues()
	{
		return getValues();
	}

}

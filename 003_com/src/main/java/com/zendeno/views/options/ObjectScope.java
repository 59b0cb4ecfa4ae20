/*
 * Enumerates which objects a comparison covers: recorded objects, the objects in a heap snapshot,
 * or all objects. Each constant stores a localized label, a key and a help text. The key doubles
 * as the Identified id, so getKey and getId return the same string. fromKey turns a stored key
 * back into a constant.
 */
package com.zendeno.views.options;

import com.A.A.B.chooser.Identified;
import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.KeyedEnum;
import com.zendeno.backend.MessageBundle;

public enum ObjectScope implements DescribedEnum, KeyedEnum, Identified {
	RECORDED_OBJECTS (MessageBundle.getMessage("object.scope.recorded.objects.radio"), "recorded", MessageBundle.getText("object.scope.recorded.objects.radio", "Compares all recorded objects. This option only produces meaningful results if allocation call stack recording was switched at some point on in both snapshots.")),
	HEAP_SNAPSHOT (MessageBundle.getMessage("object.scope.heap.snapshot.radio"), "heapwalker", MessageBundle.getText("object.scope.heap.snapshot.radio", "Compares objects that are shown in the heap walker. A heap snapshot must have been taken at some point. This is the only option for comparing HPROF or PHD heap dumps.")),
	ALL_OBJECTS (MessageBundle.getMessage("object.scope.all.objects.radio"), "all", MessageBundle.getText("object.scope.all.objects.radio", "Compares all allocated objects regardless of what objects were recorded."));
	
	/**
	 * A null key maps to ALL_OBJECTS, and a known id such as "heapwalker" maps to its constant. An
	 * unknown non-null key returns null, so callers must handle that case.
	 */
	public static ObjectScope fromKey(String key) {
		if (key == null) {
			return ALL_OBJECTS;
		}
		for (ObjectScope objectScope: ObjectScope.values()) {
			if (objectScope.getId().equals(key)) {
				return objectScope;
			}
		}
		return null;
	}
	
	private final String label;
	/**
	 * Serves both getKey and getId.
	 */
	private final String key;
	private final String description;
	
	
	ObjectScope(String label, String key, String description) {
		this.label = label;
		this.key = key;
		this.description = description;
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getId() {
		return key;
	}

	@Override
	public String toString() {
		return label;
	}
	
	@Override
	public String getKey() {
		return key;
	}

	public ObjectScope[] allValues() {
		return ObjectScope.values();
	}

	/**
	 * Returns a new values() array on each call.
	 */
	@Override
	public Enum[] getEnumValues() {
		return allValues();
	}
}

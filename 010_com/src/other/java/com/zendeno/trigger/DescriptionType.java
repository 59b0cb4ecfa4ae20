/*
 * Chooses whether Trigger.getDescription returns text computed by the trigger (AUTOMATIC) or the
 * user-entered manual description (MANUAL). Each constant has a localized label for display and a
 * fixed key for persistence.
 */
package com.zendeno.trigger;

import com.welneria.framework.model.KeyedOption;
import com.zendeno.config.Messages;

/**
 * Indicates how a trigger description is formed.
 * 
 */
public enum DescriptionType implements KeyedOption {
	AUTOMATIC(Messages.getString("description.type.automatic.radio"), "automatic"), MANUAL(Messages.getString("description.type.manual.radio"), "manual");

	private final String label;
	private final String key;

	private DescriptionType(String label, String key) {
		this.label = label;
		this.key = key;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getKey() {
		return key;
	}

	public DescriptionType[] getAll() {
		return values();
	}

	@Override
	public Enum[] getValues() {
		return getAll();
	}
}

/*
 * Trigger time units, each with a localized label and a one-letter key used for persistence.
 */
package com.zendeno.trigger;

import com.welneria.framework.model.KeyedOption;
import com.zendeno.config.Messages;

/**
 * Time units used by triggers.
 *
 */
public enum TimeUnit2 implements KeyedOption {
	SECONDS(Messages.getString("trigger.time.unit.seconds"), "s"),
	MINUTES(Messages.getString("trigger.time.unit.minutes"), "m"),
	HOURS(Messages.getString("trigger.time.unit.hours"), "h");

	/**
	 * Linear search by key. An unknown or null key yields defaultValue: fromKey("m", SECONDS)
	 * returns MINUTES, while fromKey("d", SECONDS) returns SECONDS.
	 */
	public static TimeUnit2 fromKey(String key, TimeUnit2 defaultValue) {
		for (TimeUnit2 each : values()) {
			if (each.getKey().equals(key)) {
				return each;
			}
		}
		return defaultValue;
	}

	private final String label;
	private final String key;

	private TimeUnit2(String label, String key) {
		this.label = label;
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	public TimeUnit2[] getAll() {
		return values();
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public Enum[] getValues() {
		return getAll();
	}
}

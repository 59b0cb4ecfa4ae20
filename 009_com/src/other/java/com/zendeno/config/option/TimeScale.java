/*
 * Configuration option for how times are scaled for display: automatically, in mixed units, or in
 * a fixed unit of seconds, milliseconds or microseconds. Besides the key, id, label and
 * description, it implements ScaleRules by reporting the time unit family, whether the scale is
 * automatic, and the next smaller fixed unit.
 */
package com.zendeno.config.option;

import com.welneria.framework.util.ConfigEnum;
import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.IdMatchable;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

/**
 * Supported time scales.
 */
public enum TimeScale implements DescribedEnum, ConfigEnum, IdMatchable, ScaleRules 
{
	AUTOMATIC("auto", "1", MessageBundle.getMessage("scale.automatic.radio"), MessageBundle.getHtml("time.scale.automatic", "Depending on the values, times are displayed in s, ms or µs, in such a way that three significant digits are retained.")),
	/**
	 * Ids do not follow declaration order, since MIXED_UNITS uses id 5 while the fixed units use 2
	 * to 4.
	 */
	MIXED_UNITS("mixed", "5", MessageBundle.getMessage("scale.mixed.units.radio"), null),
	SECONDS("s", "2", "s", null),
	MILLISECONDS("ms", "3", "ms", null),
	MICROSECONDS("micros", "4", "µs", null);

	private final String configKey;
	private final String profilerId;
	private final String label;
	private final String description;

	private TimeScale(String configKey, String profilerId, String label, String description) 
	{
		this.configKey = configKey;
		this.profilerId = profilerId;
		this.label = label;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getConfigKey() {
		return this.configKey;
	}

	@Override
	public TimeScale[] getAllValues() {
		return values();
	}

	@Override
	public boolean matchesId(String id) {
		return this.profilerId != null && Objects.equals(this.profilerId, id);
	}

	@Override
	public String toString() {
		return this.label;
	}

	@Override
	public ScaleRules nextSmallerScale() 
	{
		// Steps down one fixed unit, from seconds to milliseconds to microseconds. MICROSECONDS,
		// AUTOMATIC and MIXED_UNITS have no smaller scale and return null.
		switch (this) {
			case SECONDS:
				return MILLISECONDS;
			case MILLISECONDS:
				return MICROSECONDS;
			default:
				return null;
		}
	}

	@Override
	public boolean isAutomatic() {
		return this == AUTOMATIC;
	}

	@Override
	public ScaleType getUnitFamily() {
		return ScaleType.TIME;
	}
}

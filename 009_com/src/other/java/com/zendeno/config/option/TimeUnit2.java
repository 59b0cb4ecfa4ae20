package com.zendeno.config.option;

import com.welneria.framework.util.ConfigEnum;

/**
 * A time unit of micro seconds, milliseconds, or seconds.
 */
public enum TimeUnit2 implements ConfigEnum 
{
	MICROSECONDS("µs", "micros", 1),

	MILLISECONDS("ms", "ms", 1000),

	/**
	 * The factor is the number of microseconds per unit: 2 s converts to 2 * 1000000 = 2000000 µs.
	 */
	SECONDS("s", "s", 1000000);

	private final String symbol;
	private final String configKey;
	private final int factor;

	private TimeUnit2(String symbol, String configKey, int factor) {
		this.symbol = symbol;
		this.configKey = configKey;
		this.factor = factor;
	}

	/**
	 * Returns the factor for converting to μs.
	 * 
	 * @return 1, 1000, or 1000000
	 */
	public int getFactor() {
		// With int arithmetic, values above about 2147 seconds overflow once multiplied by the
		// SECONDS factor.
		return this.factor;
	}

	@Override
	public String getConfigKey() {
		return this.configKey;
	}

	@Override
	public TimeUnit2[] getAllValues() {
		return values();
	}

	@Override
	public String toString() {
		return this.symbol;
	}
}

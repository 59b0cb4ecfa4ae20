/*
 * Enum-style set of five heap sort orders built on an enum base class from a runtime support
 * library. Each constant carries a display label, which toString returns, and a flag that is true
 * only for the two allocation-time orders. The static block registers the constants with the base
 * class, which valueOf then searches by constant name.
 */
package com.zendeno.core.data;

public final class SortOrder extends net.sf.retrotranslator.runtime.java.lang.Enum_<SortOrder> {
	public static final SortOrder UNSORTED = new SortOrder("UNSORTED", 0,
			"Unsorted");
	public static final SortOrder SHALLOW_SIZE = new SortOrder("SHALLOW_SIZE",
			1, "Sorted by shallow size");
	public static final SortOrder RETAINED_SIZE = new SortOrder(
			"RETAINED_SIZE", 2, "Sorted by retained size");
	public static final SortOrder ALLOC_TIME_OLDEST_FIRST = new SortOrder(
			"ALLOC_TIME_OLDEST_FIRST", 3,
			"Sorted by allocation time (oldest first)", true);
	public static final SortOrder ALLOC_TIME_NEWEST_FIRST = new SortOrder(
			"ALLOC_TIME_NEWEST_FIRST", 4,
			"Sorted by allocation time (newest first)", true);
	private String label;
	private boolean allocationBased;
	private static final SortOrder[] VALUES = { SortOrder.UNSORTED,
			SortOrder.SHALLOW_SIZE, SortOrder.RETAINED_SIZE,
			SortOrder.ALLOC_TIME_OLDEST_FIRST,
			SortOrder.ALLOC_TIME_NEWEST_FIRST };

	private SortOrder(final String s, final int n, final String label) {
		this(s, n, label, false);
	}

	private SortOrder(final String s, final int n, final String label,
			final boolean allocationBased) {
		super(s, n);
		this.label = label;
		this.allocationBased = allocationBased;
	}

	public boolean isAllocationBased() {
		return this.allocationBased;
	}

	public String toString() {
		return this.label;
	}

	/**
	 * Returns a copy, so callers cannot change the shared array.
	 */
	public static SortOrder[] values() {
		return (SortOrder[]) SortOrder.VALUES.clone();
	}

	/**
	 * Takes the constant name such as SHALLOW_SIZE, not the label that toString returns.
	 */
	public static SortOrder valueOf(final String name) {
		return (SortOrder) net.sf.retrotranslator.runtime.java.lang.Enum_
				.valueOf(SortOrder.class, name);
	}

	static {
		net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(SortOrder.class,
				new SortOrder[] { SortOrder.UNSORTED, SortOrder.SHALLOW_SIZE,
						SortOrder.RETAINED_SIZE,
						SortOrder.ALLOC_TIME_OLDEST_FIRST,
						SortOrder.ALLOC_TIME_NEWEST_FIRST });
	}
}

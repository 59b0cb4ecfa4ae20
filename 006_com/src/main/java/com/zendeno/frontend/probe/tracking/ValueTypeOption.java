/*
 * Pairs each display label with a ProbeValueType for combo boxes; toString gives the label and
 * getValueType gives the type.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.api.agent.ProbeValueType;

enum ValueTypeOption {
	TIMES("Times", ProbeValueType.TIMES),
	COUNTS("Counts", ProbeValueType.COUNT),
	THROUGHPUT("Throughput", ProbeValueType.THROUGHPUT);

	private String label;
	private ProbeValueType valueType;

	/**
	 * Matches by identity, so ProbeValueType.COUNT maps to COUNTS; any type not held by one of the
	 * three constants gives null.
	 */
	static ValueTypeOption fromValueType(ProbeValueType valueType) {
		for (ValueTypeOption option : values()) {
			if (option.getValueType() == valueType) {
				return option;
			}
		}
		return null;
	}

	private ValueTypeOption(String label, ProbeValueType valueType) {
		this.label = label;
		this.valueType = valueType;
	}

	@Override
	public String toString() {
		return label;
	}

	public ProbeValueType getValueType() {
		return valueType;
	}
}

/*
 * Names the three VM states with ids 1 to 3. fromId throws AssertionError for any other id, so an
 * id outside that range never silently maps to UNKNOWN.
 */
package com.zendeno.core.base;

public enum ProbeType {
	LIVE(1),
	DEAD(2),
	UNKNOWN(3),
	;

	public static ProbeType fromId(int id) {
		for(ProbeType value : ProbeType.values()) {
			if(value.getId() == id)
				return value;
		}
		throw new AssertionError("no VM state with id " + id + " found");
	}

	private final int id;

	private ProbeType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

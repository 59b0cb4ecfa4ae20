package com.zendeno.frontend.telemetry2;

import com.zendeno.backend.telemetry.TelemetryEntry;

public class TelemetryNames {

	private TelemetryNames() {
	}

	/**
	 * Resolves name clashes for an entry and returns true if the entry changed. A clash keeps the
	 * original name as the custom name and sets a unique name, for example "CPU" taken becomes
	 * makeUnique("CPU"). With no clash, the custom name is copied into the name when they differ.
	 */
	public static boolean applyName(TelemetryEntry entry, NameValidator nameValidator) {
		String customName = entry.getCustomName();
		String name = customName != null ? customName : entry.getName();
		if (nameValidator.isTaken(name)) {
			if (customName == null)
				entry.setCustomName(name);
			entry.setUniqueName(nameValidator.makeUnique(name));
			return true;
		} else if (!entry.getName().equals(name)) {
			entry.setName(name);
			return true;
		}
		return false;
	}

	/**
	 * Validator that treats every name as free and leaves it unchanged.
	 */
	public static final NameValidator ACCEPT_ALL = new NameValidator() {

		@Override
		public boolean isTaken(String name) {
			return false;
		}

		@Override
		public String makeUnique(String name) {
			return name;
		}

	};

}

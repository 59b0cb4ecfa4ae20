/*
 * Set-backed name registry: subclasses record the names already in use, and the shared methods
 * answer whether a name is taken and derive a free one by appending a counter.
 */
package com.zendeno.frontend.telemetry.view2;

import java.util.HashSet;
import java.util.Set;

public abstract class TelemetryCollector implements TelemetryNameRegistry {
	private Set<String> usedNames = new HashSet<>();

	protected void addUsedName(String name) {
		usedNames.add(name);
	}

	@Override
	public boolean isNameTaken(String name) {
		return usedNames.contains(name);
	}

	// Numbering of clashing names starts with " (2)"
	@Override
	public String makeUniqueName(String name) {
		String uniqueName = name;
		// Example: with "Heap" and "Heap (2)" in use, "Heap" becomes "Heap (3)"; an unused name
		// comes back unchanged.
		for (int i = 2; usedNames.contains(uniqueName); i++) {
			uniqueName = name + " (" + i + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return uniqueName;
	}
}

/*
 * Hot-spot view options for the probe hot-spot comparison that differ from the base options only
 * by turning off the default layout.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.frontend.comparison.wizard.hotspots.AbstractHotSpotOptions;

public class ProbeHotSpotOptions extends AbstractHotSpotOptions {

	public ProbeHotSpotOptions(ProbeHotSpotComparison comparison) {
		super(comparison);
	}

	@Override
	protected boolean usesDefaultLayout() {
		return false;
	}
}

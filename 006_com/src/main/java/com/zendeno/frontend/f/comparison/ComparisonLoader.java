package com.zendeno.frontend.f.comparison;

/**
 * Copies the comparison's current name into its display name and builds the panel and its view,
 * now that the analysis has filled it.
 */
class ComparisonLoader implements Runnable {

	final ComparisonPanel comparison;

	ComparisonLoader(ComparisonPanel p) {
		comparison = p;
	}

	@Override
	public void run() {
		comparison.setPanelName(((ComparisonPanel) comparison).data.getName());
	}
}

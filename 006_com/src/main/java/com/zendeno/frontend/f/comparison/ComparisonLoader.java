package com.zendeno.frontend.f.comparison;

/**
 * Copies the comparison's current name into its display name.
 */
class ComparisonLoader implements Runnable {

	final ComparisonPanel comparison;

	ComparisonLoader(ComparisonPanel p) {
		comparison = p;
	}

	@Override
	public void run() {
		comparison.setName(((ComparisonPanel) comparison).data.getName());
	}
}

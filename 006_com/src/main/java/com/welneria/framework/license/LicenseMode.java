/*
 * The two choices of the panel's top radio buttons; toString supplies each button's label.
 */
package com.welneria.framework.license;

public enum LicenseMode {
	AUTO_EVAL("Evaluate"),
	LICENSE("Enter license key");
	
	private String label;
	
	private LicenseMode(String label) {
		this.label = label;
	}
	
	public String toString() {
		return label;
	}
}

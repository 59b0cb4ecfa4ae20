/*
 * Kinds of license key the panel accepts. Each one carries a label returned by toString and the
 * CardLayout card name of its input form.
 */
package com.welneria.framework.license;

public enum KeyMode {
	SINGLE("Single or evaluation license", "single"),
	FLOATING("Floating license", "floating");
	
	private String label;
	private String cardName;
	
	private KeyMode(String label, String cardName) {
		this.label = label;
		this.cardName = cardName;
	}
	
	public String getCardName() {
		return cardName;
	}
	
	@Override
	public String toString() {
		return label;
	}
}

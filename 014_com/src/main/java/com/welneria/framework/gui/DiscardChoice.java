/*
 * Answer to a discard prompt; each constant carries the label its toString returns, and isDiscard
 * tests for DISCARD.
 */
package com.welneria.framework.gui;

public enum DiscardChoice {
	DISCARD("Discard"), CANCEL("Cancel");
    
    private String str;
	private DiscardChoice(String str) {
        this.str = str;
	}
    
    public boolean isDiscard() {
        return this == DISCARD;
    }
	
	public String toString() {
		return str;
	}
}

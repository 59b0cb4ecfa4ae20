/*
 * Has no members, and its private constructor blocks instantiation from other classes.
 */
package com.welneria.framework.gui;

public class UtilityHolder {

	private UtilityHolder() {

	}

}

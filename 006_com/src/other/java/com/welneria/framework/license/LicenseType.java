/*
 * Kind of license, which License derives from the key's first character.
 */
package com.welneria.framework.license;

public enum LicenseType {
	STANDARD, EVAL, TEMPORARY
}

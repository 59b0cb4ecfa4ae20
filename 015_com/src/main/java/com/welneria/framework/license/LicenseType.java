/*
 * Enumerates the three kinds a license key is classified as.
 */
package com.welneria.framework.license;

public enum LicenseType {
   STANDARD, EVAL, TEMPORARY
}

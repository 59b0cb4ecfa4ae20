/*
 * Property names for the license key, key and auto-evaluation parameters.
 */
package com.welneria.framework;

public interface AutoEvalKeys {
	public static final String licenseKeyProp = "licenseKey";
	public static final String keyProp = "key";
	public static final String autoEvalParamsProp = "ejt.autoEvalParameters";
}

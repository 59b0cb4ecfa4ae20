/*
 * Names of properties for the license key, a key and automatic evaluation parameters.
 */
package com.welneria.framework;

public interface LicenseConstants {

    public static final String LICENSE_KEY_PROP = "licenseKey";
    public static final String KEY_PROP = "key";
    public static final String AUTO_EVAL_PARAMS_PROP = "ejt.autoEvalParameters";
}

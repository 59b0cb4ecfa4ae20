package com.welneria.framework.localization;

/**
 * Indicates that the class has already been localized.
 */
public @interface Localized {

}

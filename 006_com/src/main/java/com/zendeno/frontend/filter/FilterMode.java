/*
 * Chooses the selector dialog: SINGLE picks one package, the others pick multiple filters.
 */
package com.zendeno.frontend.filter;

public enum FilterMode {
    MULTIPLE_INCLUSIVE,
    MULTIPLE_EXCLUSIVE,
    MULTIPLE_ANY,
    SINGLE
}

/*
 * Decides whether a given string satisfies this matcher's rule.
 */
package com.welneria.framework.listener;

public interface StringMatcher {
    boolean matches(String string);
}

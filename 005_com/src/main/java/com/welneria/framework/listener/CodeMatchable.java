package com.welneria.framework.listener;

/**
 * An enum constant that can be found by the short code it was stored or passed under.
 */
public interface CodeMatchable {
    boolean matchesCode(String code);
}

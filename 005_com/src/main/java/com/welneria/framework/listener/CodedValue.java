package com.welneria.framework.listener;

/**
 * An enum constant that also answers to a string code of its own, apart from its key.
 */
public interface CodedValue {
    boolean hasCode(String code);
}

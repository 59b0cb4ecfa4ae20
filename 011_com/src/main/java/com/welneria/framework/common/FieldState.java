package com.welneria.framework.common;

/**
 * Whether an input field holds text. An EMPTY field shows its prompt, if it has one and the prompt
 * is enabled.
 */
public enum FieldState {
    EMPTY,
    FILLED
}

package com.welneria.framework.enums;

/**
 * An enum constant with a stable numeric id, used as its key when it is stored or sent.
 */
public interface IdProvider {
    int getId();
}

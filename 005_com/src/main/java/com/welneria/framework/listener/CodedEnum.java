package com.welneria.framework.listener;

/**
 * An enum constant that may also be stored as a numeric code.
 */
public interface CodedEnum {
    int getCode();
}

package com.welneria.framework.listener;

/**
 * An enum constant with a numeric id, the value that settings store and the agent is sent.
 */
public interface EnumValuesProvider {
    int getId();
}

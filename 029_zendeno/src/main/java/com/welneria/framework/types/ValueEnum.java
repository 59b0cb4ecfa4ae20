package com.welneria.framework.types;

/**
 * An enum with a string value, as passed on the command line or in parameters.
 */
public interface ValueEnum {

    String getValue();
}

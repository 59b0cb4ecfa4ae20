package com.welneria.framework.config;

/**
 * A setting constant that can be chosen by the id stored for it in the config file.
 */
public interface IdMatcher {

    /**
     * True when this constant is the one stored under the given id.
     */
    boolean matches(String id);
}

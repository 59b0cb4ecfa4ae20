package com.welneria.framework.settings;

/**
 * A group of user settings that a component is configured with.
 */
public interface Settings {
}

package com.welneria.b.b.settings;

/**
 * Gives access to both project and Javadoc settings for one config type.
 */
public interface SettingsHolder<C extends JavadocConfig> {

    JavaProjectSettings<C> getProjectSettings();
    JavadocSettings<C> getJavadocSettings();
}

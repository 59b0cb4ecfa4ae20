/*
 * Exposes the Javadoc URL, directory and Java version, and accepts a configuration to use.
 */
package com.welneria.b.b.settings;

public interface JavadocSettings<C extends JavadocConfig> {

    String getUrl();
    String getDirectory();
    JavaVersion getVersion();
    void setConfig(C config);
}

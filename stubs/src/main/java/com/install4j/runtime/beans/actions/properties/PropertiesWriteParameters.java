// Stand-in for the installer runtime's com.install4j.runtime.beans.actions.properties.PropertiesWriteParameters (not the real product): only the members this project calls.
package com.install4j.runtime.beans.actions.properties;

/**
 * How a properties file is written.
 */
public class PropertiesWriteParameters {
    private final PropertiesFileEncoding encoding;

    public PropertiesWriteParameters(PropertiesFileEncoding encoding) {
        this.encoding = encoding;
    }
}

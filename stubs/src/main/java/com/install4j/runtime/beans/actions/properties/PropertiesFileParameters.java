// Stand-in for the installer runtime's com.install4j.runtime.beans.actions.properties.PropertiesFileParameters (not the real product): only the members this project calls.
package com.install4j.runtime.beans.actions.properties;

/**
 * How a properties file is read.
 */
public class PropertiesFileParameters {
    private final PropertiesFileEncoding encoding;

    public PropertiesFileParameters(PropertiesFileEncoding encoding) {
        this.encoding = encoding;
    }
}

// Stand-in for the installer runtime's com.install4j.runtime.beans.actions.properties.PropertiesFileEncoding (not the real product): only the members this project calls.
package com.install4j.runtime.beans.actions.properties;

/**
 * How a properties file is encoded.
 */
public enum PropertiesFileEncoding {
    /** ISO 8859-1 with \\uXXXX escapes, as java.util.Properties writes it. */
    JAVA_PROPERTIES
}

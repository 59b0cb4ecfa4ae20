// Stand-in for the IDE's settings validation exception, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}

// Stand-in for the IDE's run configuration check exception, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

public class RuntimeConfigurationException extends ConfigurationException {
    public RuntimeConfigurationException(String message) {
        super(message);
    }
}

// Stand-in for the IDE's access to the run configuration a runner creates settings for, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public interface ConfigurationInfoProvider {
    RunConfiguration getConfiguration();
}

// Stand-in for the IDE's per-runner settings of a run configuration, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public class ConfigurationPerRunnerSettings {
}

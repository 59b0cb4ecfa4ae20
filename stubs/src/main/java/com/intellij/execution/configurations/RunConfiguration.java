// Stand-in for the IDE's run configuration, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
    Project getProject();
}

// Stand-in for the IDE's application server run configuration (J2EE support), which only the IntelliJ IDEA host supplies.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.RunConfiguration;

public interface CommonModel extends RunConfiguration {
    boolean isLocal();
}

// Stand-in for the IDE's run profile of a module, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public interface ModuleRunProfile extends RunProfile {
}

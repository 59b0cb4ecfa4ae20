// Stand-in for the IDE's remote debugging run configuration, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.remote;

import com.intellij.execution.configurations.ModuleRunProfile;

public abstract class RemoteConfiguration implements ModuleRunProfile {
}

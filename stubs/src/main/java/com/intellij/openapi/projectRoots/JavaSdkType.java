// Stand-in for the IDE's kind of JDK, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
    String getBinPath(Sdk sdk);
}

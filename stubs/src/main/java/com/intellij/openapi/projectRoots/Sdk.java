// Stand-in for the IDE's configured JDK, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.projectRoots;

public interface Sdk {
    String getName();

    String getHomePath();

    String getVersionString();

    SdkTypeId getSdkType();
}

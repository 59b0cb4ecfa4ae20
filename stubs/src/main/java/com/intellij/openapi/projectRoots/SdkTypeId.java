// Stand-in for the IDE's JDK kind, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
    String getName();
}

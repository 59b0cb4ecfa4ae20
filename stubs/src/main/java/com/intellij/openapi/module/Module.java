// Stand-in for the IDE's project module, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.module;

public interface Module {
    String getName();
}

// Stand-in for the IDE's disposable resource, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}

// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);
}

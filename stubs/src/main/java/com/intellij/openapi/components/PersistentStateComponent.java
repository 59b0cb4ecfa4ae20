// Stand-in for the IDE's persisted settings component, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}

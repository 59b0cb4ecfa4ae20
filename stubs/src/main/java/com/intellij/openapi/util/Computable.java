// Stand-in for the IDE's computation callback, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

public interface Computable<T> {
    T compute();
}

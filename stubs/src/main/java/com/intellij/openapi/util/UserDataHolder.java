// Stand-in for the IDE's user data holder, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

public interface UserDataHolder {
    <T> T getUserData(Key<T> key);

    <T> void putUserData(Key<T> key, T value);
}

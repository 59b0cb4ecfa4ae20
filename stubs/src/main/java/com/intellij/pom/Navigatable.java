// Stand-in for the IDE's navigation target, which only the IntelliJ IDEA host supplies.
package com.intellij.pom;

public interface Navigatable {
    void navigate(boolean requestFocus);

    boolean canNavigate();
}

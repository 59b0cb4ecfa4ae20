// Stand-in for the IDE's background task option, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
    PerformInBackgroundOption ALWAYS_BACKGROUND = () -> true;

    boolean shouldStartInBackground();
}

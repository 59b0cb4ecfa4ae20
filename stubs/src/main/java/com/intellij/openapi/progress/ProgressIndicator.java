// Stand-in for the IDE's progress indicator, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void setText(String text);

    void setFraction(double fraction);

    boolean isCanceled();
}

// Stand-in for the IDE's progress indicator, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void setText(String text);

    String getText();

    void setIndeterminate(boolean indeterminate);

    boolean isIndeterminate();

    void setFraction(double fraction);

    boolean isCanceled();
}

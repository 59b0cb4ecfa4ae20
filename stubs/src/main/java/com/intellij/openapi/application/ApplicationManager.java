// Stand-in for the IDE's application access, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.application;

public class ApplicationManager {
    private static final Application APPLICATION = new Application();

    public static Application getApplication() {
        return APPLICATION;
    }
}

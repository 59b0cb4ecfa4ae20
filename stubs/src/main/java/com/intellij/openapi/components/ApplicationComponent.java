// Stand-in for the IDE's application-level plug-in component, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.components;

public interface ApplicationComponent {
    void initComponent();

    void disposeComponent();

    String getComponentName();
}

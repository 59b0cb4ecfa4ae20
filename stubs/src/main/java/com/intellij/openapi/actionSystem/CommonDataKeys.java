// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class CommonDataKeys {
    public static final DataKey<Project> PROJECT = DataKey.create("project");
}

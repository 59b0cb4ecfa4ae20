// Stand-in for the IDE's listener of opened and closed projects, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
    default void projectClosing(Project project) {
    }
}

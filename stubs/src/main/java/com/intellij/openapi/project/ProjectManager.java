// Stand-in for the IDE's registry of open projects, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);
}

// Stand-in for the IDE's balloon notification, which only the IntelliJ IDEA host supplies.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Notification {
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    /** The host shows the balloon in the project's frame; the stand-in writes it to the log. */
    public void notify(Project project) {
        Level level = type == NotificationType.ERROR ? Level.SEVERE : type == NotificationType.WARNING ? Level.WARNING : Level.INFO;
        Logger.getLogger(groupId).log(level, title + ": " + content);
    }
}

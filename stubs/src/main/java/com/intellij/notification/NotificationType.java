// Stand-in for the IDE's kind of balloon notification, which only the IntelliJ IDEA host supplies.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION, WARNING, ERROR
}

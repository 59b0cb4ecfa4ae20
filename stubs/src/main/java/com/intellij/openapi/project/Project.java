// Stand-in for the IDE's project, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.project;

import com.intellij.util.messages.MessageBus;

public interface Project {
    String getName();

    String getBasePath();

    String getLocationHash();

    boolean isDisposed();

    MessageBus getMessageBus();
}

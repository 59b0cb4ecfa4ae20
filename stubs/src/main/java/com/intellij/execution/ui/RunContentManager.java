// Stand-in for the IDE's run tool window content, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.ui;

import java.util.ArrayList;
import java.util.List;

public class RunContentManager {
    private final List<RunContentDescriptor> descriptors = new ArrayList<>();

    public List<RunContentDescriptor> getAllDescriptors() {
        return descriptors;
    }

    public void showRunContent(RunContentDescriptor descriptor) {
        descriptors.add(descriptor);
    }
}

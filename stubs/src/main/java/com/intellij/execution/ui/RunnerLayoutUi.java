// Stand-in for the IDE's layout of a run tab, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.ui;

import com.intellij.ui.content.ContentManager;

public class RunnerLayoutUi {
    private final ContentManager contentManager = new ContentManager();

    public ContentManager getContentManager() {
        return contentManager;
    }
}

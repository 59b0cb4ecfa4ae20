// Stand-in for the IDE's manager of a run console's tabs, which only the IntelliJ IDEA host supplies.
package com.intellij.diagnostic.logging;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class LogConsoleManagerBase {
    private final ContentManager contentManager;
    private final Map<AdditionalTabComponent, Content> tabs = new HashMap<>();

    public LogConsoleManagerBase(ContentManager contentManager) {
        this.contentManager = contentManager;
    }

    public Content addAdditionalTabComponent(AdditionalTabComponent tabComponent, String id) {
        return addAdditionalTabComponent(tabComponent, id, null);
    }

    public Content addAdditionalTabComponent(AdditionalTabComponent tabComponent, String id, Icon icon) {
        Content content = contentManager.getFactory().createContent(tabComponent, tabComponent.getTabTitle(), false);
        tabs.put(tabComponent, content);
        contentManager.addContent(content);
        return content;
    }

    public void removeAdditionalTabComponent(AdditionalTabComponent tabComponent) {
        Content content = tabs.remove(tabComponent);
        if (content != null) {
            contentManager.removeContent(content, true);
        }
    }
}

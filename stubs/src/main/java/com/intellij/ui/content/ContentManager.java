// Stand-in for the IDE's tool window tab manager, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JTabbedPane;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private Content selected;

    public ContentFactory getFactory() {
        return ContentFactory.getInstance();
    }

    public JTabbedPane getComponent() {
        return tabs;
    }

    public void addContent(Content content) {
        contents.add(content);
        content.setManager(this);
        tabs.addTab(content.getDisplayName(), content.getComponent());
    }

    public boolean removeContent(Content content, boolean dispose) {
        int index = contents.indexOf(content);
        if (index < 0) {
            return false;
        }
        contents.remove(index);
        tabs.removeTabAt(index);
        if (selected == content) {
            selected = null;
        }
        return true;
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public int getContentCount() {
        return contents.size();
    }

    public void setSelectedContent(Content content, boolean requestFocus) {
        int index = contents.indexOf(content);
        if (index >= 0) {
            selected = content;
            tabs.setSelectedIndex(index);
        }
    }

    public Content getSelectedContent() {
        return selected;
    }
}

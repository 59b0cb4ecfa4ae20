// Stand-in for the IDE's tool window, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ToolWindow {
    private final String id;
    private final ContentManager contentManager = new ContentManager();
    private Icon icon;
    private boolean active;

    public ToolWindow(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public JComponent getComponent() {
        return contentManager.getComponent();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isActive() {
        return active;
    }

    public void activate(Runnable runnable) {
        active = true;
        if (runnable != null) {
            runnable.run();
        }
    }

    public void show(Runnable runnable) {
        activate(runnable);
    }

    public void hide(Runnable runnable) {
        active = false;
        if (runnable != null) {
            runnable.run();
        }
    }
}

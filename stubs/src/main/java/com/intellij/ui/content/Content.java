// Stand-in for the IDE's tool window tab, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.content;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;
import javax.swing.JComponent;

public class Content {
    private final JComponent component;
    private String displayName;
    private ContentManager manager;
    private final Map<Key<?>, Object> userData = new HashMap<>();

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    private boolean closeable = true;

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ContentManager getManager() {
        return manager;
    }

    void setManager(ContentManager manager) {
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    public <T> void putUserData(Key<T> key, T value) {
        userData.put(key, value);
    }
}

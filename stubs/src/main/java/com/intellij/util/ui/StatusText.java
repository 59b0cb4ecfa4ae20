// Stand-in for the IDE's empty-table status text, which only the IntelliJ IDEA host supplies.
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class StatusText {
    private final JComponent owner;
    private final List<String> fragments = new ArrayList<>();
    private final List<ActionListener> listeners = new ArrayList<>();

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public String getText() {
        return String.join("", fragments);
    }

    public StatusText setText(String text) {
        fragments.clear();
        listeners.clear();
        fragments.add(text);
        owner.repaint();
        return this;
    }

    public StatusText appendText(String text) {
        fragments.add(text);
        owner.repaint();
        return this;
    }

    public StatusText appendText(String text, SimpleTextAttributes attributes, ActionListener listener) {
        fragments.add(text);
        if (listener != null) {
            listeners.add(listener);
        }
        owner.repaint();
        return this;
    }

    public List<ActionListener> getActionListeners() {
        return listeners;
    }
}

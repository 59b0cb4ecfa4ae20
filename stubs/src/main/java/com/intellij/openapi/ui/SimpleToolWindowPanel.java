// Stand-in for the IDE's tool window panel with a toolbar, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleToolWindowPanel extends JPanel implements DataProvider {
    private final boolean vertical;
    private JComponent toolbar;
    private JComponent content;

    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public JComponent getToolbar() {
        return toolbar;
    }

    public void setToolbar(JComponent toolbar) {
        if (this.toolbar != null) {
            remove(this.toolbar);
        }
        this.toolbar = toolbar;
        if (toolbar != null) {
            add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
        }
        revalidate();
    }

    public JComponent getContent() {
        return content;
    }

    public void setContent(JComponent content) {
        if (this.content != null) {
            remove(this.content);
        }
        this.content = content;
        add(content, BorderLayout.CENTER);
        revalidate();
    }

    @Override
    public Object getData(String dataId) {
        return null;
    }
}

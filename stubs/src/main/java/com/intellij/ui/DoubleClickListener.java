// Stand-in for the IDE's double-click listener, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;

public abstract class DoubleClickListener extends MouseAdapter {
    protected abstract boolean onDoubleClick(MouseEvent event);

    public void installOn(JComponent component) {
        component.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && onDoubleClick(e)) {
            e.consume();
        }
    }
}

// Stand-in for the IDE's scroll pane factory, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ScrollPaneFactory {
    public static JScrollPane createScrollPane(Component view) {
        return new JScrollPane(view);
    }
}

// Stand-in for the IDE's combo box component, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox(E[] items) {
        super(items);
    }
}

// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;

public interface CustomComponentAction {
    JComponent createCustomComponent(Presentation presentation);
}

// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
    JComponent getComponent();

    DataContext getToolbarDataContext();

    JComponent getTargetComponent();

    void setTargetComponent(JComponent component);

    void setReservePlaceAutoPopupIcon(boolean reserve);

    void updateActionsImmediately();
}

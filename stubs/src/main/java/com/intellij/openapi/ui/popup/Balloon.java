// Stand-in for the IDE's balloon popup, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui.popup;

public interface Balloon {
    void hide();
}

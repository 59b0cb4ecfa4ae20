// Stand-in for the IDE's balloon popup, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

public interface Balloon {
    enum Position {
        below, above, atLeft, atRight
    }

    void show(RelativePoint target, Position position);

    void hide();
}

// Stand-in for the IDE's text editor, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.editor;

import java.awt.Point;

import javax.swing.JComponent;

public interface Editor {
    CaretModel getCaretModel();

    Point visualPositionToXY(VisualPosition visible);

    JComponent getContentComponent();
}

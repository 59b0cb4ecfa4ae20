// Stand-in for the IDE's component-relative point, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import javax.swing.SwingUtilities;

public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(Component component, Point point) {
        this.component = component;
        this.point = point;
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return point;
    }

    public Point getScreenPoint() {
        Point screen = new Point(point);
        SwingUtilities.convertPointToScreen(screen, component);
        return screen;
    }
}

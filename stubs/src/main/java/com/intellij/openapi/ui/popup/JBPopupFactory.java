// Stand-in for the IDE's popup factory, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public BalloonBuilder createDialogBalloonBuilder(JComponent content, String title) {
        return new WindowBalloonBuilder(content);
    }

    private static final class WindowBalloonBuilder implements BalloonBuilder {
        private final JComponent content;

        WindowBalloonBuilder(JComponent content) {
            this.content = content;
        }

        public BalloonBuilder setHideOnClickOutside(boolean hide) {
            return this;
        }

        public BalloonBuilder setCloseButtonEnabled(boolean enabled) {
            return this;
        }

        public BalloonBuilder setAnimationCycle(int time) {
            return this;
        }

        public BalloonBuilder setBlockClicksThroughBalloon(boolean block) {
            return this;
        }

        public Balloon createBalloon() {
            return new Balloon() {
                private JWindow window;

                public void show(RelativePoint target, Position position) {
                    window = new JWindow(SwingUtilities.getWindowAncestor(target.getComponent()));
                    window.getContentPane().add(content);
                    window.pack();
                    Point p = target.getScreenPoint();
                    window.setLocation(p.x - window.getWidth() / 2, position == Position.above ? p.y - window.getHeight() : p.y);
                    window.setVisible(true);
                }

                public void hide() {
                    if (window != null) {
                        window.dispose();
                    }
                }
            };
        }
    }
}

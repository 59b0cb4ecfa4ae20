/*
 * Adds wheel and trackpad handling to a ScrollPanel. install makes both scroll bars unfocusable
 * and adds a wheel listener. With exactly the menu shortcut modifier, the wheel produces a factor
 * passed to notifyScrollListeners; otherwise it scrolls one bar chosen by pickScrollBar. On macOS
 * a magnification gesture also becomes such a factor. The gesture API is only reached inside a try
 * block that catches Throwable, so failures there are printed rather than thrown.
 */
package com.welneria.framework.gui.scroll;

import com.apple.eawt.event.GestureAdapter;
import com.apple.eawt.event.GestureUtilities;
import com.apple.eawt.event.MagnificationEvent;
import com.welneria.framework.gui.ShortcutMenu;
import com.install4j.api.Util;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

public class ScrollWheelSupport {
    public static void install(ScrollPanel panel) {
        panel.getVerticalBar().setFocusable(false);
        panel.getHorizontalBar().setFocusable(false);
        // mouse wheel
        panel.addMouseWheelListener(new MouseWheelListener() {

            /**
             * last scroll direction, -1 or 1.
             */
            private int lastDirection;
            /**
             * time of the last scroll
             */
            private long lastScrollTime;

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.getScrollAmount() == 0) {
                    // nothing to scroll
                    return;
                }
                // Only the sign of the precise rotation matters, and a rotation of exactly zero
                // counts as 1.
                int direction = e.getPreciseWheelRotation() < 0 ? -1 : 1;
                // The modifier test is exact equality, so the shortcut combined with any other
                // modifier falls through to scrolling; a scroll amount of 3 gives 1 - 0.15 = 0.85
                // upward and 1.15 downward.
                if (e.getModifiersEx() == ShortcutMenu.menuShortcutMask) {
                    panel.notifyScrollListeners(1 + direction * e.getScrollAmount() * 0.05);
                } else {
                    JScrollBar bar = pickScrollBar(panel, e.isShiftDown());
                    if (bar == null) {
                        return;
                    }
                    int type = e.getScrollType();
                    long systime = System.currentTimeMillis();
                    // Within 50 ms of a scroll in the positive direction, the event is ignored if
                    // it moves negatively while the bar already shows its maximum, or positively
                    // while the bar sits at 0.
                    if (lastDirection > 0 && (systime - lastScrollTime) < 50) {
                        if (direction < 0 && bar.getValue() + bar.getModel().getExtent() >= bar.getMaximum()) {
                            return;
                        }
                        if (direction > 0 && bar.getValue() == 0) {
                            return;
                        }
                    }
                    // Unit scrolls move by the event's scroll amount, while block scrolls pass
                    // only the direction.
                    if (type == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        panel.scrollByUnits(bar, direction, e.getScrollAmount());
                    } else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
                        panel.scrollByBlocks(bar, direction);
                    }
                    // Updated only after a real scroll, so ignored events do not extend the 50 ms
                    // window.
                    lastDirection = direction;
                    lastScrollTime = systime;
                }
            }
        });
        // A magnification of 0.1 becomes the factor 1.1.
        if (Util.isMacOS()) {
            // scale support with touch pad
            addMagnifyListener(panel, d -> panel.notifyScrollListeners(1 + d));
        }
    }

    private static JScrollBar pickScrollBar(ScrollPanel panel, boolean shift) {
        JScrollBar vBar = panel.getVerticalBar();
        JScrollBar hBar = panel.getHorizontalBar();
        boolean vShow = vBar.isVisible();
        boolean hShow = hBar.isVisible();
        // Shift selects the horizontal bar only when both bars are visible; otherwise the vertical
        // bar is preferred, and null makes the wheel event do nothing.
        if (vShow && hShow && shift) {
            return hBar;
        } else if (vShow) {
            // pick vertical first
            return vBar;
        } else if (hShow) {
            // if vertical hidden
            return hBar;
        } else {
            return null;
        }
    }

    public interface MagnifyListener {
        void magnify(double magnification);
    }

    /**
     * All direct calls into the gesture API go through this class, and it is called only from
     * inside the Throwable catch below.
     */
    private static class GestureSupport {
        static void addMagnifyListener(JComponent component, MagnifyListener listener) {
            GestureUtilities.addGestureListenerTo(component, new GestureAdapter() {

                @Override
                public void magnify(MagnificationEvent e) {
                    listener.magnify(e.getMagnification());
                }
            });
        }
    }

    public static void addMagnifyListener(JComponent component, MagnifyListener listener) {
        if (Util.isMacOS()) {
            try {
                GestureSupport.addMagnifyListener(component, listener);
            } catch (Throwable e) {
                // just print error
                e.printStackTrace();
            }
        }
    }
}

package com.welneria.framework.gui;

import com.formdev.flatlaf.util.UIScale;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Keeps the listeners that want to know about secondary event loops entered while a modal
 * window is open, so such a window can exit every loop when it closes. Also scales sizes given
 * for the default font to the current UI scale.
 */
public class ModalSupport {

    public interface ModalListener {
        /**
         * Called before the loop is entered.
         */
        void pushLoop(SecondaryLoop loop);

        /**
         * Called after the loop has been exited.
         */
        void popLoop(SecondaryLoop loop);
    }

    private static final List<ModalListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(ModalListener listener) {
        listeners.add(listener);
    }

    public static void unregister(ModalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Enters a new secondary loop on the event queue and returns when it has been exited. The
     * registered listeners are told before it is entered and after it ends.
     */
    public static void enterLoop() {
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        for (ModalListener listener : listeners) {
            listener.pushLoop(loop);
        }
        try {
            loop.enter();
        } finally {
            for (ModalListener listener : listeners) {
                listener.popLoop(loop);
            }
        }
    }

    public static int scale(int size) {
        return UIScale.scale(size);
    }

    public static Border createEmptyBorder(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
    }
}

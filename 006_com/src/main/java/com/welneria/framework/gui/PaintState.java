package com.welneria.framework.gui;

/**
 * State of the painting in progress on the event dispatch thread, shared between a painter and
 * the delegates it calls.
 */
public class PaintState {
    private static boolean lineHighlight;

    /** Whether the line now painted has the caret line's highlight under it. */
    public static void setLineHighlight(boolean lineHighlight) {
        PaintState.lineHighlight = lineHighlight;
    }

    private PaintState() {
    }
}

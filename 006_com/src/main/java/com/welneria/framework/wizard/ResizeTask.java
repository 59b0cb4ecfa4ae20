/*
 * Forces the frame to lay out again while ending at the same size. For example, a 700x500 frame
 * goes to 701x500 and is validated, then goes back to 700x500 and is validated.
 */
package com.welneria.framework.wizard;

class ResizeTask implements Runnable {
    final FrameCloseListener listener;

    ResizeTask(FrameCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int w = listener.frame.getWidth();
        int h = listener.frame.getHeight();
        listener.frame.setSize(w + 1, h);
        listener.frame.validate();
        listener.frame.setSize(w, h);
        listener.frame.validate();
    }
}

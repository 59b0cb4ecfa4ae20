/*
 * Drives a fade-out whose Swing timer starts as soon as the object is built. After the initial
 * delay, each tick lowers progress by interval/steps, squares it into alpha and passes it to
 * onFrame, until progress reaches zero and onFinished is called instead. With the defaults, each
 * tick lowers progress by 100/1000 = 0.1, so the first frame gets progress 0.9 and alpha 0.81, and
 * the fade takes about ten ticks, roughly one second after the two-second delay.
 */
package com.welneria.framework.gui;

import javax.swing.Timer;

/**
 * Supports fading of an GUI element via Swing.
 */
public class FadeAnimator {

    public static final int DEFAULT_DELAY = 2000;
    private static final int DEFAULT_INTERVAL = 100;
    private static final int DEFAULT_STEPS = 1000;

    /**
     * Progress 1 means fully opaque; it only ever decreases.
     */
    private float progress = 1; // 0.0 to 1.0 range
    private float alpha = 1.0f;
    private Timer timer;
    private FadeListener listener;
    private final int initialDelay;
    private final int interval;
    private final int steps;

    public interface FadeListener {

        void onFrame(float alpha);

        void onFinished();
    }

    public FadeAnimator(FadeListener listener) {

        this(listener, DEFAULT_DELAY);
    }

    public FadeAnimator(FadeListener listener, int initialDelay) {

        this(listener, initialDelay, DEFAULT_INTERVAL, DEFAULT_STEPS);
    }

    public FadeAnimator(FadeListener listener,
            int initialDelay, int interval, int steps) {

        this.listener = listener;
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.steps = steps;
        // The timer starts in the constructor, so the listener must be ready before the object is
        // created.
        startTimer();
    }

    private void startTimer() {

        timer = new Timer(interval, null);

        timer.addActionListener(evt -> {
            progress -= 1.0f * interval / steps;
            // Squaring makes alpha fall quickly at first and slowly at the end: 1 to 0.81 on the
            // first tick, 0.01 to 0 on the last.
            alpha = (float) Math.pow(progress, 2.0);
            if (progress <= 0.0f) {
                timer.stop();
                // The final tick calls onFinished instead of sending a last onFrame, so listeners
                // never receive an alpha of zero.
                listener.onFinished();
            } else {
                listener.onFrame(alpha);
            }
        });
        timer.setInitialDelay(initialDelay);
        timer.start();
    }

    public float getAlpha() {

        return alpha;
    }

    /**
     * Stopping does not call onFinished, and nothing in this class restarts the timer afterwards.
     */
    public void stop() {

        if (timer.isRunning()) {
            timer.stop();
        }
    }
}

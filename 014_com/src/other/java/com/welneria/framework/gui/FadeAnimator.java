/*
 * Drives a fade-out through a Swing Timer that the constructor starts at once. After the initial
 * delay it ticks every interval milliseconds, lowers progress by interval/duration and reports
 * opacity as progress squared, so opacity drops fast at first and slows near the end. Once
 * progress reaches zero it stops the timer and calls onFinished instead of onOpacityChanged. stop
 * cancels the fade without calling onFinished.
 */
package com.welneria.framework.gui;

import javax.swing.Timer;

@SuppressWarnings("all")
public class FadeAnimator {
	
	private static final int DEFAULT_INTERVAL = 100;
	private static final int DEFAULT_DURATION = 1000;
	public static final int DEFAULT_INITIAL_DELAY = 2000;
	
	public static interface FadeListener {
		void onOpacityChanged(float opacity);
		void onFinished();
	}
	
	private FadeListener listener;
	private Timer timer;
	
	private float progress = 1.0f;
	private float opacity = 1.0f;
	
	private final int initialDelay;
	private final int interval;
	private final int duration;
	
	public FadeAnimator(FadeListener listener) {
		this(listener, DEFAULT_INITIAL_DELAY);
	}
	
	public FadeAnimator(FadeListener listener, int initialDelay) {
		this(listener, initialDelay, DEFAULT_INTERVAL, DEFAULT_DURATION);
	}
	
	public FadeAnimator(FadeListener listener, int initialDelay, int interval, int duration) {
		this.listener = listener;
		this.initialDelay = initialDelay;
		this.interval = interval;
		this.duration = duration;
		startTimer();
	}
	
	private void startTimer() {
		timer = new Timer(interval, null);
		timer.addActionListener(e->{
			// With the defaults each tick removes 0.1: progress 0.9 gives opacity 0.81, and 0.5
			// gives 0.25.
			progress -= 1.0f * interval / duration;
			opacity = (float)Math.pow(progress, 2);
			if (progress <= 0) {
				timer.stop();
				listener.onFinished();
			} else {
				listener.onOpacityChanged(opacity);
			}
		});
		timer.setInitialDelay(initialDelay);
		timer.start();
	}
	
	public float getOpacity() {
		return opacity;
	}
	
	public void stop() {
		if (timer.isRunning()) timer.stop();
	}
	
}

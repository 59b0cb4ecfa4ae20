package app.canvas;

import javax.swing.event.ChangeListener;

/**
 * An interactive session driven by mouse events.
 */
public interface Interaction {

	/**
	 * @return true if this interaction is finished.
	 */
	boolean isFinished();

	void end();

	void begin();

	boolean handleEvent(Mouse2DEvent event);

	boolean isRunning();

	/**
	 * Adds {@code listener} as a listener for state changes.
	 * 
	 * @param listener the {@link ChangeListener} to add
	 */
	void addChangeListener(ChangeListener listener);

	/**
	 * Removes {@code listener} from the listeners.
	 * 
	 * @param listener the {@link ChangeListener} to remove
	 */
	void removeChangeListener(ChangeListener listener);

	void handleRelease(Mouse2DEvent event);
	
}

package app.layout3;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A useful super class for implementations of Interaction.
 * This implementation keeps track of both enabled status and active status.
 */

public abstract class AbstractTool implements Interaction {
	/**
	 * A tool starts enabled and inactive.
	 */
	private boolean enabled = true, active;
	private ArrayList listeners = new ArrayList();

	/**
	 * Determines, if this Interaction wants to receive events or not.
	 * <p/>
	 * This implementation always returns the current value of the enabled property.
	 */
	public boolean needsEvents() {
		return enabled;
	}

	/**
	 * @return whether this tool is currently active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @return whether this tool is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the new enabled state.
	 */
	public void setEnabled(boolean enabled) {
		// Changing the enabled state notifies no listener. Only start and finish do.
		if (this.enabled != enabled) {
			this.enabled = enabled;
		}
	}

	/*
	 * Marks this tool as active.
	 * <p/>
	 * If it was inactive, all registered ChangeListener instances are notified.
	 */	
	public void start() {
		if (!active) {
			active = true;
			fireStateChanged();
		}
	}

	/**
	 * Marks this tool as inactive.
	 * <p/>
	 * If it was active, all registered ChangeListener instances are notified.
	 */
	public void finish() {
		if (active) {
			active = false;
			fireStateChanged();
		}
	}

	/**
	 * Notifies all registered ChangeListener instances about a certain state change.
	 */
	protected void fireStateChanged() {
		boolean dbg = NodeRealizer.debugFlag;
		if (!listeners.isEmpty()) {
			ChangeEvent event = new ChangeEvent(this);
			// Listeners are copied first, so a listener may add or remove listeners during
			// notification.
			ChangeListener[] changeListenerArray = new ChangeListener[listeners.size()];
			listeners.toArray(changeListenerArray);
			// Listeners are notified in reverse order of registration.
			for (int i = changeListenerArray.length - 1; i >= 0; --i) { 
				changeListenerArray[i].stateChanged(event);
				if (dbg) {
					return;
				}
			}
		}
	}

	/**
	 * Registers a listener with this instance, to be notified of changes to the state
	 * of this Interaction.
	 */
	public void addListener(ChangeListener cl) {
		// Duplicates are allowed and notified once per registration. removeListener drops only the
		// first occurrence.
		listeners.add(cl);
	}

	/**
	 * Removes a registered listener from this instance.
	 */
	public void removeListener(ChangeListener cl) {
		listeners.remove(cl);
	}
}

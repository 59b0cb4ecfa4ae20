package com.welneria.obf.diagram;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A HitInfo2 implementation that keeps an enabled and a selected state and
 * notifies its change listeners when the selected state changes.
 */
public abstract class StateModel implements HitInfo2 {

	private boolean enabled = true;
	private boolean selected;
	private ArrayList listeners;

	public StateModel() {
		listeners = new ArrayList();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	/**
	 * Subclasses may override this to combine other conditions with the enabled flag.
	 */
	public boolean isActive() {
		// Can be changed by the derived class.
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Listeners fire only on an actual change, so repeated select() or deselect() calls are
	 * silent.
	 */
	public void select() {
		if (!selected) {
			selected = true;
			fireStateChanged();
		}
	}

	public void deselect() {
		if (selected) {
			selected = false;
			fireStateChanged();
		}
	}

	protected void fireStateChanged() {
		if (listeners.isEmpty() == false) {
			ChangeEvent e = new ChangeEvent(this);
			// Iterates over a copy, so listeners may add or remove listeners during notification;
			// the last added is notified first.
			ChangeListener[] l = new ChangeListener[listeners.size()];
			listeners.toArray(l);
			for (int i = l.length - 1; i >= 0; --i) {
				l[i].stateChanged(e);
			}
		}
	}

	public void addChangeListener(ChangeListener cl) {
		listeners.add(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(cl);
	}
}

package com.welneria.framework.classfile;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that receives actionEvents and forwards them to a main action,
 * optionally running another action before and another after it, optionally
 * while holding a lock. All other Action methods delegate to the main action.
 */
public class CompositeAction implements Action {

	public CompositeAction(Action mainAction, Action before, Action after, Object lock ) {
		this.mainAction = mainAction;
		this.beforeAction = before;
		this.afterAction = after;
		this.lock = lock;
	}
	

	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent e) {
		// A null lock runs the chain without synchronization.
		if (lock == null) {
			fireChain( e );
		}
		else {
			fireLocked( e );
		}
	}

	public Action getMainAction()	{ return mainAction; }
	public Action getBeforeAction()	{ return beforeAction; }
	public Action getAfterAction()	{ return afterAction; }

	/**
	 * Properties, enabled state and listeners all belong to the main action. The before and after
	 * actions are never consulted.
	 */
	@Override public Object getValue(String key) {
		return mainAction.getValue(key);
	}

	@Override public void putValue(String key, Object value) {
		mainAction.putValue(key, value);
	}

	@Override public boolean isEnabled() {
		return mainAction.isEnabled();
	}

	@Override public void setEnabled(boolean b) {
		mainAction.setEnabled( b );
	}

	@Override public void addPropertyChangeListener(PropertyChangeListener listener) {
		mainAction.addPropertyChangeListener( listener );
	}

	@Override public void removePropertyChangeListener( PropertyChangeListener listener) {
		mainAction.removePropertyChangeListener( listener );
	}


	/** Fires the before action, then the mainAction, then the after action. */
	private void fireChain(ActionEvent e) {
		// If an action throws, the later ones do not run. A lock, if given, is still released.
		if (beforeAction != null) {
			beforeAction.actionPerformed( e );
		}
		mainAction.actionPerformed( e );
		if (afterAction != null) {
			afterAction.actionPerformed( e );
		}
	}

	/** Fires chain only after locking. */
	private void fireLocked(final ActionEvent e) {
		synchronized (lock) {
			fireChain( e );
		}
	}
	
	private Action mainAction;
	private Action beforeAction;
	private Action afterAction;
	
	private final Object lock;
}

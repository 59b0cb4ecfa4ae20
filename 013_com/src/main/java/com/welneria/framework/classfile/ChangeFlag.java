package com.welneria.framework.classfile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * ChangeFlag's hold a boolean signal that goes from unmodified to modified.
 * You can reset the change flag back to unmodified if needed.
 */
public class ChangeFlag implements PropertyChangeListener {
	
	public ChangeFlag() {}
	
	@Override public void propertyChange( PropertyChangeEvent evt ) {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}
	
	public void setChanged( boolean b ) {
		changed = b;
	}
	

	private boolean changed;
}

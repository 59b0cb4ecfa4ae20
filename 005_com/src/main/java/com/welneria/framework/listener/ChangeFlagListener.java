/*
 * Records whether any property change event has arrived: every event sets the flag, and it stays
 * set until setChanged(false) clears it.
 */
package com.welneria.framework.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ChangeFlagListener implements PropertyChangeListener {
   private boolean changed;

   public void propertyChange(PropertyChangeEvent evt) {
      this.changed = true;
   }

   public boolean isChanged() {
      return this.changed;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }
}

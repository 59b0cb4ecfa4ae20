/*
 * Wraps a Swing Action so that each invocation runs an optional before action, then the wrapped
 * action, then an optional after action, all with the same event. Value, enabled-state and
 * listener calls go straight to the wrapped action, so the composite shows the wrapped action's
 * properties. When a lock object is supplied, the whole chain runs inside a synchronized block on
 * it, so chains that share that lock never overlap.
 */
package com.welneria.framework.listener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class CompositeAction implements Action {
   private Action delegate;
   private Action before;
   private Action after;
   /**
    * Null means the chain runs unsynchronized; any non-null object serializes every chain built
    * with that same object.
    */
   private final Object lock;

   public CompositeAction(Action delegate, Action before, Action after, Object lock) {
      this.delegate = delegate;
      this.before = before;
      this.after = after;
      this.lock = lock;
   }

   public void actionPerformed(ActionEvent e) {
      if (this.lock == null) {
         this.runChain(e);
      } else {
         this.runLocked(e);
      }

   }

   public Action getDelegate() {
      return this.delegate;
   }

   public Action getBefore() {
      return this.before;
   }

   public Action getAfter() {
      return this.after;
   }

   public Object getValue(String key) {
      return this.delegate.getValue(key);
   }

   public void putValue(String key, Object value) {
      this.delegate.putValue(key, value);
   }

   public boolean isEnabled() {
      return this.delegate.isEnabled();
   }

   public void setEnabled(boolean b) {
      this.delegate.setEnabled(b);
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      this.delegate.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) {
      this.delegate.removePropertyChangeListener(listener);
   }

   /**
    * An exception from the before action ends the chain, so neither the wrapped action nor the
    * after action runs.
    */
   private void runChain(ActionEvent e) {
      if (this.before != null) {
         this.before.actionPerformed(e);
      }

      this.delegate.actionPerformed(e);
      if (this.after != null) {
         this.after.actionPerformed(e);
      }

   }

   private void runLocked(ActionEvent e) {
      synchronized(this.lock) {
         this.runChain(e);
      }
   }
}

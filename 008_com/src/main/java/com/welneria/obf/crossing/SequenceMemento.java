/*
 * Contract for a store of keyed state, plus the data provider key under which such a memento is
 * looked up; createMementoKey builds that key once, when the interface initialises.
 */
package com.welneria.obf.crossing;

public interface SequenceMemento {
  /**
   * The data provider key of the memento.
   */
  Object SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY = createMementoKey();

  public static Object createMementoKey()
  {
    return "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
  }

  Object getState();
  
  void reset();
  
  void putState(Object key, Object state);
  
  void removeState(Object key, Object state);
  
  void removeKey(Object key);
  
  void containsKey(Object key);
  
}

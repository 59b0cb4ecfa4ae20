/*
 * LazyValue that runs createIfAbsent and listener notification on the Swing event thread, waiting
 * for each to finish. markForced and markForcedWithTrace route through previous and next, so
 * callers get the wrapper type back.
 */
package com.welneria.framework.gui;

import com.welneria.framework.listener.LazyValue;

public class ValueFieldWrapper<T> extends LazyValue<T>
{
  public ValueFieldWrapper(Factory<T> factory)
  {
    super(factory);
  }

  public ValueFieldWrapper<T> previous()
  {
    super.markForced();
    return this;
  }

  public ValueFieldWrapper<T> next()
  {
    super.markForcedWithTrace();
    return this;
  }

  @Override
  protected boolean initialize()
  {
    return (Boolean) SwingLafUtils.callOnEdt(()-> createIfAbsent());
  }
  @Override
  protected void notifyListeners()
  {
    SwingLafUtils.runAndWait(()-> { super.notifyListeners(); });
  }

  @Override
  public LazyValue markForcedWithTrace()
  {
    return next();
  }

  @Override
  public LazyValue markForced()
  {
    return previous();
  }
}

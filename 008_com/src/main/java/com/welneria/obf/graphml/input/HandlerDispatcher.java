/*
 * Sends parse events to the registered HandlerListener objects, with one dispatch method per event
 * kind that calls the matching listener callback in registration order. Each dispatch loops over a
 * copy of the listener list. This lets a callback add or remove listeners without a
 * ConcurrentModificationException, and such changes take effect from the next dispatch. An
 * exception thrown by a listener propagates out and stops delivery to the listeners after it.
 */
package com.welneria.obf.graphml.input;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class HandlerDispatcher implements EventDispatcher {
  /**
   * A LinkedList keeps registration order and allows duplicates, so a listener added twice is
   * called twice for each event.
   */
  private List<HandlerListener> listeners;

  public HandlerDispatcher() {
    listeners = new LinkedList<HandlerListener>();
  }

  public void dispatchBeginElement(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    // The copy costs time proportional to the number of listeners on every event. It is what lets
    // listeners register or unregister from inside a callback.
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.beginElement(event);
      if (loop)
        return;
    }
  }

  public void dispatchEndElement(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.endElement(event);
      if (loop)
        return;
    }
  }

  public void dispatchBeginGroup(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.beginGroup(event);
      if (loop)
        return;
    }
  }

  public void dispatchEndGroup(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.endGroup(event);
      if (loop)
        return;
    }
  }

  /**
   * Text events follow the same pattern, so a ParseException2 from one listener's text callback
   * reaches the caller and skips the remaining listeners.
   */
  public void dispatchText(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.text(event);
      if (loop)
        return;
    }
  }

  public void dispatchComment(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.comment(event);
      if (loop)
        return;
    }
  }

  public void dispatchAttribute(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.attribute(event);
      if (loop)
        return;
    }
  }

  public void dispatchCdata(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.cdata(event);
      if (loop)
        return;
    }
  }

  public void dispatchProcessing(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.processing(event);
      if (loop)
        return;
    }
  }

  public void dispatchEntity(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.entity(event);
      if (loop)
        return;
    }
  }

  public void dispatchNamespace(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.namespace(event);
      if (loop)
        return;
    }
  }

  public void dispatchWhitespace(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.whitespace(event);
      if (loop)
        return;
    }
  }

  public void dispatchDocument(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.document(event);
      if (loop)
        return;
    }
  }

  public void dispatchPrologue(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.prologue(event);
      if (loop)
        return;
    }
  }

  public void dispatchEpilogue(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.epilogue(event);
      if (loop)
        return;
    }
  }

  /**
   * Error events are also delivered through a copy of the list. A listener that throws here
   * prevents the later listeners from seeing the error.
   */
  public void dispatchError(ParseEvent event) throws ParseException2 {
    boolean loop = ParseException2.loopFlag;
    if (listeners == null)
      return;
    for (HandlerListener listener : new ArrayList<HandlerListener>(listeners)) {
      listener.error(event);
      if (loop)
        return;
    }
  }

  /**
   * There is no null check, so a null listener is stored and causes a NullPointerException on the
   * next dispatch.
   */
  public void addListener(HandlerListener listener) {
    listeners.add(listener);
  }

  /**
   * Only the first equal occurrence is removed, and removing a listener that is not registered
   * does nothing.
   */
  public void removeListener(HandlerListener listener) {
    listeners.remove(listener);
  }
}

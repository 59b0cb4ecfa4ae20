/*
 * Collects probe events in insertion order in an ArrayList and exposes them through a read-only
 * iterator; size reports how many were added.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * InfoList holds a list of probe events.
 */
public class InfoList extends ProbeSeries {

  @Override
  public void addEvent(BaseProbeEvent event) {
    items.add(event);
  }
  
  private final ArrayList<BaseProbeEvent> items = new ArrayList<BaseProbeEvent>();
  
  @Override
  public Iterator<BaseProbeEvent> iterator() {
    return new InfoListIterator(items.iterator());
  }
  
  @Override
  public int size() {
    return items.size();
    
  }

  /**
   * Returns a new empty InfoList; the events held here are not carried over.
   */
  @Override
  public ProbeSeries copy() {
    return new InfoList();
  }

  /**
   * Raw Iterator that forwards to the list iterator. remove() throws
   * UnsupportedOperationException, so the list can only grow through addEvent.
   */
  private static class InfoListIterator implements Iterator {
    private Iterator<BaseProbeEvent> delegate;

    protected InfoListIterator(Iterator<BaseProbeEvent> delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
      return delegate.hasNext();
    }

    public BaseProbeEvent nextInfo() {
      return delegate.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
      return nextInfo();
    }
  }

}

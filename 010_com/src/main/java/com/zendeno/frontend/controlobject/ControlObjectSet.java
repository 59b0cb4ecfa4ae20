/*
 * Keeps two collections of control objects. One is an unbounded list fed by addObject. The other
 * is a BoundedSortedList with capacity MAX_CONTROL_OBJECTS, fed by offerObject, which only takes
 * objects that pass the filter. getSortedObjects returns the list entries first, then the bounded
 * list's entries. A separate IntSet, objectCounts, is filled by addCount and drives both
 * getFilteredCount and the visibility predicate.
 */
package com.zendeno.frontend.controlobject;

import com.welneria.framework.util.BoundedSortedList;
import com.zendeno.agent.util.collections.DefaultIntSet;
import com.zendeno.agent.util.collections.IntSet;
import com.zendeno.core.probes.ControlObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class ControlObjectSet {

  /**
   * Read once when the class loads; Integer.getInteger returns 10000 when the system property is
   * absent or not a valid integer.
   */
  public static final int MAX_CONTROL_OBJECTS = Integer.getInteger("zendeno.maxControlObjects", 10000);

  private final IntSet objectSettings;

  private final IntSet objectCounts = new DefaultIntSet();

  private final List<ControlObject> allObjects = new ArrayList<>();

  private final BoundedSortedList<ControlObject> topObjects;

  private final Predicate<ControlObject> filter;

  public ControlObjectSet(Comparator<ControlObject> comparator, ControlObject dummyControlObject, IntSet objectSettings, Predicate<ControlObject> filter) {
    this.objectSettings = objectSettings;
    this.filter = filter;
    topObjects = new BoundedSortedList<>(comparator, dummyControlObject, MAX_CONTROL_OBJECTS);
  }

  public IntSet getObjectSettings() {
    return objectSettings;
  }

  public IntSet getObjectCounts() {
    return objectCounts;
  }

  public void addObject(ControlObject controlObject) {
    // Not filtered or bounded, and counted by getTotalCount; objects given only to offerObject are
    // not counted there.
    allObjects.add(controlObject);
  }

  public void addCount(int multiplicity) {
    objectCounts.add(multiplicity);
  }

  public void offerObject(ControlObject object) {
    if (filter.test(object)) {
      topObjects.offer(object);
    }
  }

  public ControlObject peekObject() {
    return topObjects.peek();
  }

  public List<ControlObject> getSortedObjects() {
    // A new list on each call, so callers can change it without touching allObjects or topObjects.
    ArrayList<ControlObject> objects = new ArrayList<>(allObjects);
    topObjects.addAllTo(objects);
    return objects;
  }

  public int getTotalCount() {
    return allObjects.size();
  }

  public int getFilteredCount() {
    return objectCounts.size();
  }

  public int getRetainedCount() {
    return topObjects.getElements().size();
  }

  public Predicate<ControlObject> getVisibilityFilter() {
    // True when the object's id is in objectCounts; otherwise true only if topObjects does not
    // contain the object.
    return cd -> objectCounts.contains(cd.getId()) || !topObjects.contains(cd);
  }

}

/*
 * The int counterpart of the long-based abstract collection: every operation shown is built on
 * iterator() and size(), which a subclass must supply. Lookups and removals are linear scans
 * through the iterator. add is unsupported by default, so the addAll methods only succeed when a
 * subclass overrides it.
 */
package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.support.CollectionChecks;

public abstract class IntSetBase implements IntSequence {
  protected IntSetBase() {}

  public boolean add(int i) {
    CollectionChecks.unsupported("add");
    return false;
  }

  public boolean addAll(IntSequence intCollection) {
    IntIterator it = intCollection.iterator();
    boolean b = false;
    while (it.hasNext()) {
      // |= makes the result true as soon as at least one add reports a change.
      b |= add(it.next());
    }
    return b;
  }

  public boolean addAll(int[] ints) {
    boolean b = false;
    for (int i : ints) {
      b |= add(i);
    }
    return b;
  }

  public void clear() {
    IntIterator it = iterator();
    while (it.hasNext()) {
      // Advances before each remove, because the iterator removes the element it returned last.
      it.next();
      it.remove();
    }
  }

  public boolean contains(int i) {
    IntIterator it = iterator();
    while (it.hasNext()) {
      if (it.next() == i) {
        return true;
      }
    }
    return false;
  }

  public boolean containsAll(IntSequence intCollection) {
    IntIterator it = intCollection.iterator();
    while (it.hasNext()) {
      // Returns false at the first element of the argument that is missing here; an empty argument
      // gives true.
      if (!contains(it.next())) {
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public boolean remove(int i) {
    IntIterator it = iterator();
    boolean b = false;
    while (it.hasNext()) {
      if (it.next() == i) {
        it.remove();
        b = true;
        // Breaking after the first match removes only one copy of a repeated value.
        break;
      }
    }
    return b;
  }

  public boolean retainAll(IntSequence c) {
    if (c == null) {
      CollectionChecks.checkNotNull("collection");
    }
    IntIterator it = iterator();
    boolean b = false;
    while (it.hasNext()) {
      if (c.contains(it.next())) {
        it.remove();
        b = true;
      }
    }
    return b;
  }

  public boolean removeAll(IntSequence c) {
    if (c == null) {
      CollectionChecks.checkNotNull("collection");
    }
    IntIterator it = iterator();
    boolean b = false;
    while (it.hasNext()) {
      if (!c.contains(it.next())) {
        it.remove();
        b = true;
      }
    }
    return b;
  }

  public int[] toIntArray() {
    return toIntArray((int[])null);
  }

  public int[] toIntArray(int[] array) {
    // i first holds the size for the capacity check, then is reset to 0 and reused as the write
    // index. A longer caller array is filled from index 0 and keeps its tail values.
    int i = size();
    if (array == null || array.length < i) {
      array = new int[i];
    }
    IntIterator it = iterator();
    i = 0;
    while (it.hasNext()) {
      array[i] = it.next();
      i++;
    }
    return array;
  }

  public void trim() {}

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    IntIterator it = iterator();
    while (it.hasNext()) {
      // A comma is added only once something follows the bracket, giving [4,7], or [] when empty.
      if (sb.length() > 1) {
        sb.append(',');
      }
      sb.append(String.valueOf(it.next()));
    }
    sb.append(']');
    return sb.toString();
  }
}

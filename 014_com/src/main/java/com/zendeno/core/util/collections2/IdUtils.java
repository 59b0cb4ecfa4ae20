/*
 * Supplies shared empty instances and one-value instances of the long-keyed collection types. The
 * empty instances are an empty class lookup with its own empty iterator, an empty long key set and
 * an empty long list. The empty instances are static and shared by all callers, while each
 * singleton call builds a new object that holds its value. Writing through set or through an
 * iterator's remove throws UnsupportedOperationException, and reading past the end throws
 * IndexOutOfBoundsException.
 */
package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.LongList;
import com.zendeno.core.util.collections2.maps.ClassLookup;
import com.zendeno.core.util.collections2.maps.ClassLookupBase;
import com.zendeno.core.util.collections2.maps.ObjectLongIterator;
import com.zendeno.core.util.collections2.sets.AbstractLongKeySet;
import com.zendeno.core.util.collections2.sets.LongKeySet;

import java.util.Collection;
import java.util.Collections;

public class IdUtils {

  /**
   * Returns the one shared raw instance through an unchecked conversion, so a single object serves
   * any element type T.
   */
  public static <T> ClassLookup<T> emptyObjectCollection() {
    return EMPTY_COLLECTION;
  }

  /**
   * Reports size 0 and yields no entries. keySet answers with the shared empty key set, and
   * asCollection answers with the JDK's immutable empty list.
   */
  private static final ClassLookup EMPTY_COLLECTION = new ClassLookupBase() {
    public ObjectLongIterator iterator() {
      // EMPTY_ITERATOR is declared further down, but it is only read when iterator() runs, so
      // after class initialisation it returns the initialised iterator.
      return EMPTY_ITERATOR;
    }

    public LongKeySet keySet() {
      return emptyIntCollection();
    }

    public Object set(long id, Object value) {
      throw new UnsupportedOperationException();
    }

    public Collection asCollection() {
      return Collections.emptyList();
    }

    public int size() {
      return 0;
    }
  };

  private static final ObjectLongIterator EMPTY_ITERATOR = new ObjectLongIterator() {
    public boolean hasNext() {
      return false;
    }

    public void advance() {
      throw new IndexOutOfBoundsException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public long nextLong() {
      throw new IndexOutOfBoundsException();
    }

    public Object next() {
      throw new IndexOutOfBoundsException();
    }
  };

  public static LongKeySet emptyIntCollection() {
    return EMPTY_INT_COLLECTION;
  }

  public static LongKeySet singletonIntCollection(long id) {
    return new SingletonIntCollection(id);
  }

  /**
   * Holds one fixed value that cannot change, because its iterator's remove throws.
   */
  private static class SingletonIntCollection extends AbstractLongKeySet {
    private final long value;

    public SingletonIntCollection(long value) {
      this.value = value;
    }

    public int size() {
      return 1;
    }

    public LongIterator iterator() {
      return new LongIterator() {
        // pending stays true until the first next(), so hasNext answers true exactly once, and a
        // second next() throws IndexOutOfBoundsException.
        boolean pending = true;

        public boolean hasNext() {
          return pending;
        }

        public long next() {
          if (!pending) {
            throw new IndexOutOfBoundsException();
          }
          pending = false;
          return value;
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }

  public static LongList singletonLongList(long value) {
    return new SingletonLongList(value);
  }

  private static class SingletonLongList extends LongList {
    private final long value;

    public SingletonLongList(long value) {
      this.value = value;
    }

    /**
     * Only index 0 is valid; any other index, negatives included, throws.
     */
    public long get(int i) {
      if (i == 0) {
        return value;
      }
      throw new IndexOutOfBoundsException();
    }

    public long set(int i, long value) {
      throw new UnsupportedOperationException();
    }

    public int size() {
      return 1;
    }

    public long[] toLongArray() {
      // Builds a new array on each call, so a caller who changes the array cannot alter the list.
      return new long[] { value };
    }
  }

  private static LongKeySet EMPTY_INT_COLLECTION = new AbstractLongKeySet() {
    public LongIterator iterator() {
      return EMPTY_LONG_ITERATOR;
    }

    public int size() {
      return 0;
    }
  };

  private static LongIterator EMPTY_LONG_ITERATOR = new LongIterator() {

    public boolean hasNext() {
      return false;
    }

    public long next() {
      throw new IndexOutOfBoundsException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Declared to return a Collector, but it hands back the shared EmptyLongList, so repeated calls
   * return the same object.
   */
  public static Collector emptyLongList() {
    return EMPTY_LONG_LIST;
  }

  private static LongList EMPTY_LONG_LIST = new EmptyLongList();
}

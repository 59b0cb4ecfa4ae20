package app.layout3;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * An auxiliary map for copied elements that holds keys and values weakly.
 */
final class WeakRefMap
{
  /**
   * Values are wrapped in WeakReference, so a mapping never keeps either element alive.
   */
  private final WeakHashMap map;
  
  WeakRefMap()
  {
    this.map = new WeakHashMap();
  }
  
  void put(final Object key,
           final Object value)
  {
    this.map.put(key, new WeakReference(value));
  }
  
  Object get(final Object key)
  {
    final WeakReference wr = (WeakReference)this.map.get(key);
    
    if (wr != null)
    {
      // Null once the value has been collected, even though its key is still present.
      return wr.get();
    }
    else
    {
      return null;
    }
  }
  
  void clear()
  {
    this.map.clear();
  }
}

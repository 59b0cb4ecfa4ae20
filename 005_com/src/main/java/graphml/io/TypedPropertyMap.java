package graphml.io;

import java.util.HashMap;
import java.util.Map;

/**
 * A map structure that allows storage of value-key pairs. Objects can be stored by their type
 * and by subclass (assignable types).
 * @see Map
 */
public final class TypedPropertyMap implements PropertyLookup {

  private final Map map;

  /**
   * Constructs an instance of this class.
   */
  public TypedPropertyMap() {
    this(new HashMap());
  }

  /**
   * Constructs an instance of this class configured with given Map object.
   * @param map the configuration to use
   * @throws IllegalArgumentException if <code>map</code> is <code>null</code>.
   */
  public TypedPropertyMap(final Map map) {
    if (null == map) {
      throw new IllegalArgumentException("map must not be null");
    } else {
      // The given map is kept and shared, not copied, so outside changes to it are seen here.
      this.map = map;
    }
  }

  /**
   * Uses the given key (a Class) as the key for the value
   * @param key the class to identify the specified value
   * @param value the object to store
   * @throws IllegalArgumentException if <code>value</code> is not instance of <code>key</code> (and not <code>null</code>).
   */
  public void put(final Class key, final Object value) {
    // Null is stored without a type check, so a key can be present with a null value and get then
    // cannot tell it from an absent key; use containsKey.
    if (value == null) {
      map.put(key, value);
      return;
    }
    // The value may be any subclass or implementation of the key, but it is only found again under
    // exactly this key, never under a supertype.
    if ( !key.isInstance( value ) ) {
      throw new IllegalArgumentException("Value not of type!");
    }
    map.put(key, value);
  }

  /**
   * Returns the value that is identified by <code>key</code>.
   * @param key the identifier for the specified value
   * @return the value identified by <code>key</code>, or <code>null</code>
   */
  public Object get(final Class key) {
    return map.get(key);
  }

  /**
   * Checks whether the given key already exists in the storage.
   * @param key the identifier in question
   * @return <code>true</code> iff the given key is known, <code>false</code> otherwise.
   */
  public boolean containsKey(final Class key) {
    return map.containsKey(key);
  }

  /**
   * Removes the value identified by the <code>key</code> from
   * the container.
   */
  public void remove(final Class key) {
    map.remove(key);
  }
}

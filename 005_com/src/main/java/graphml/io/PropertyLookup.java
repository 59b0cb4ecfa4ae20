package graphml.io;

/**
 * A simple interface for looking up values that are typed using their {@link java.lang.Class}.
 */
public interface PropertyLookup {
  /**
   * Lookup a value by its class.
   * @param clazz the class used as key.
   * @return The property or <code>null</code>.
   * @see java.util.Map#get(Object)
   */
  Object get(Class clazz);
}

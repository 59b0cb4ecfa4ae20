package app.linked;

/**
 * Read access to values kept for graph elements or other key objects.
 */
public interface DataProvider {
	Object get(Object key);

	int getInt(Object key);

	double getDouble(Object key);

	boolean getBoolean(Object key);
}

package app.export;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains all the relevant Attributes information
 * for an imagemap region.
 */
public class ImageMapAttributes {

	public static final String XLINK_HREF = "xlink:href";
	public static final String ACCESS_KEY = "accesskey";
	public static final String COORDS = "coords";
	public static final String HREF = "href";
	public static final String SHAPE = "shape";
	public static final String TABINDEX = "tabindex";
	public static final String ALT = "alt";
	/**
	 * Same literal as ALT, so reading either constant reaches the same map entry; no value can be
	 * stored under both separately.
	 */
	public static final String ALT_ALIAS = "alt";
	public static final String TITLE = "title";
	public static final String RECT = "rect";
	public static final String CIRCLE = "circle";
	public static final String POLYGON = "polygon";

	public static final String SWF_URL = "swf_url";
	public static final String SWF_TARGET = "swf_target";

	/**
	 * Raw map from attribute name to value; only setValue writes it, so getValue's cast to String
	 * holds unless a caller stores through another path.
	 */
	private Map values;

	/**
	 * Creates a new instance.
	 */
	public ImageMapAttributes() {
		// Initial capacity 1 keeps empty regions small; HashMap grows when more attributes are
		// set.
		values = new HashMap(1);
	}

	/**
	 * Gets the value associated with a certain key.
	 * @return The value.
	 */
	public String getValue(String key) {
		// Returns null both for an absent key and for a key explicitly set to null; hasKey tells
		// the two apart.
		return (String) values.get(key);
	}

	/**
	 * Determines whether this object contains any meaningful
	 * info at all.
	 * @return True if this object contains any values; false otherwise.
	 */
	public boolean hasValues() {
		return !values.isEmpty();
	}

	/**
	 * Determines whether this object maps an entry to a certain key.
	 * @param key The key to check.
	 * @return True if this object would return a value for the given key; false otherwise.
	 */
	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	/**
	 * Sets the value for a certain key.
	 */
	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Provides access to the keys used by this object.
	 * @return An Iterator providing access to all keys stored in the underlying map.
	 *         The keys are of type Object.
	 */
	public Iterator keys() {
		// Iterates the live key set, so calling setValue or clear while iterating can throw
		// ConcurrentModificationException.
		return values.keySet().iterator();
	}

	/**
	 * Removes all mappings from this object.
	 */
	public void clear() {
		values.clear();
	}
}

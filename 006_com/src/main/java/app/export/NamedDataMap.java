package app.export;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class which generically maps objects to data objects
 * and associates an optional name with this map table.
 */
public class NamedDataMap {
	private String name;
	private final Map dataMap;

	/**
	 * Creates a new instance.
	 */
	public NamedDataMap() {
		// Starts empty rather than null, so getName never returns null unless setName(null) is
		// called.
		name = "";
		dataMap = new HashMap();
	}

	/**
	 * Gets the name for this map. Defaults to the empty string.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name for this map.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public ImageMapAttributes getData(Object key) {
		// Returns null for an unknown key; keys compare by equals/hashCode of whatever object the
		// caller passes.
		return (ImageMapAttributes) dataMap.get(key);
	}

	public void putData(Object key, ImageMapAttributes data) {
		dataMap.put(key, data);
	}

	public void removeData(Object key) {
		dataMap.remove(key);
	}

	public void clear() {
		// Resets the name too, so a cleared map is indistinguishable from a fresh one.
		name = "";
		dataMap.clear();
	}
}

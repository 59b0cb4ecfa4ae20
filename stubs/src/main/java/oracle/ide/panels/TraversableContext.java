// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.panels;

import java.util.HashMap;
import java.util.Map;

/**
 * The data a settings dialog edits, by key.
 */
public class TraversableContext {
    private final Map<String, Object> data = new HashMap<>();

    public Object find(String key) {
        return data.get(key);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }
}

// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the IDE keeps for one client, by key.
 */
public class ClientSetting {
    private static final Map<String, ClientSetting> SETTINGS = new HashMap<>();

    private final Map<String, Object> data = new HashMap<>();

    public static synchronized ClientSetting findOrCreate(String name) {
        return SETTINGS.computeIfAbsent(name, n -> new ClientSetting());
    }

    public synchronized Object getData(String key) {
        return data.get(key);
    }

    public synchronized void putData(String key, Object value) {
        data.put(key, value);
    }
}

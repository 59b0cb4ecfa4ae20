package app.filter;

/**
 *  Simple key/value store for options.
 */
public interface SettingsStore
{
    public Object get(String key);
    
    public void remove(String key);
    
    public void put(String key, Object value);
}

/*
 * Key-based store combining DataReader, DataWriter and DataProvider, with typed setters and
 * getters for objects, booleans, doubles and ints.
 */
package app.linked;

public interface TypedStore extends DataReader, DataWriter, DataProvider {
    void setObject(Object key , Object value);
    Object getObject(Object key);
    void setBoolean(Object key , boolean value);
    boolean getBoolean(Object key);
    void setDouble(Object key , double value);
    double getDouble(Object key);
    void setInt(Object key , int value);
    int getInt(Object key);
}

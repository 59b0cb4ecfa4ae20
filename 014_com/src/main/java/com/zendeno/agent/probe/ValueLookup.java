/*
 * Finds profile nodes by index or by name, and sets a string value at an index.
 */
package com.zendeno.agent.probe;

public interface ValueLookup {

    public ProfileNode getValueAt(int index);

    public void setValueAt(int index, String value);

    public ProfileNode getValueByName(String name);

}

// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

public class GlobalBooleanProperty extends GlobalProperty {

    public GlobalBooleanProperty(String category, String name, boolean defaultValue) {
        super(category, name, String.valueOf(defaultValue));
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getValue());
    }

    public void setBoolean(boolean value) {
        setValue(String.valueOf(value));
    }
}

// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.properties;

public class GlobalIntegerProperty extends GlobalProperty {

    public GlobalIntegerProperty(String category, String name, int defaultValue) {
        super(category, name, String.valueOf(defaultValue));
    }

    public int getInteger() {
        return Integer.parseInt(getValue());
    }

    public void setInteger(int value) {
        setValue(String.valueOf(value));
    }
}

// Stand-in for the IDE's message bundle access, which only the IntelliJ IDEA host supplies.
package com.intellij;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonBundle {
    public static String message(ResourceBundle bundle, String key, Object... params) {
        String value;
        try {
            value = bundle.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        return params.length > 0 ? MessageFormat.format(value, params) : value;
    }
}

/*
 * Loads the plugin's resource bundle once, when the class initializes, and formats messages from
 * it through CommonBundle; the cache and chooser classes pass their message keys to message.
 */
package com.zendeno.integrations.idea.util;

import com.intellij.CommonBundle;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

/**
 * <p>Access to the plugin's localized messages.</p>
 *
 */
public class MessageBundle {

    @NonNls private static final String bundlePath = decode("");
    /**
     * The lookup uses the default locale, and a missing bundle throws MissingResourceException,
     * which makes class initialization fail.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundlePath);

    public static int tickCount;

    private MessageBundle() {
    }

    /**
     * Params fill the numbered placeholders of the stored pattern, so {0} receives the first
     * argument.
     */
    public static String message(@PropertyKey(resourceBundle = "com.zendeno.integrations.idea.addon.ZendeNo") String key, Object... params) {
        return CommonBundle.message(bundle, key, params);
    }

    @NonNls public static final String prefix = decode("");

    // String constants are stored XOR-encoded and decoded when the class is loaded
    private static String decode(String encoded) {
        // Same scheme as the other decode methods, but this class uses its own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

/*
 * Marks items that carry a string key, which ComboPanel and NameUtils.findByKey compare with
 * equals.
 */
package com.welneria.framework.filedialog;

public interface Keyed {
    String getKey();
}

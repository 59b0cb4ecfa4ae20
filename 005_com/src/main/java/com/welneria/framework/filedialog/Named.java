/*
 * Items with a settable display name, which the file dialog lists, matches and renames.
 */
package com.welneria.framework.filedialog;

public interface Named {
    String getName();

    void setName(String name);
}

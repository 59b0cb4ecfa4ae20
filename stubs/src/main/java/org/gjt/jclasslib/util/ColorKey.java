// Stand-in for the jclasslib library's ColorKey (not served): only the members this project calls.
package org.gjt.jclasslib.util;

/** The colours of the class-file browser an application can set with {@link UiDefaultsKt#setColors}. */
public enum ColorKey {
    /** Values shown in the detail pane. */
    VALUE,
    /** Links to other constant-pool entries. */
    LINK,
    /** A link under the mouse. */
    ACTIVE_LINK
}

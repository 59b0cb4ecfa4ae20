// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.converter.AbstractContext;

/** Names which editor (and renderer) the {@link CellEditorManager} picks for a value type. */
public class EditorContext extends AbstractContext {
    public static final EditorContext DEFAULT_CONTEXT = new EditorContext("");

    public EditorContext(String name) {
        super(name);
    }

    public EditorContext(String name, Object userObject) {
        super(name, userObject);
    }
}

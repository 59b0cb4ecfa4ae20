package com.zendeno.frontend.scripts.editor;

import com.zendeno.script.ScriptMethod;

/**
 * Key of ScriptCompiler's cache of compiled view scripts: the same script text compiled for the
 * same method selection yields the same class, so the compile can be skipped.
 */
class ScriptCacheKey {
    private final ScriptMethod selection;
    private final String text;

    ScriptCacheKey(ScriptMethod selection, String text) {
        this.selection = selection;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScriptCacheKey)) {
            return false;
        }
        ScriptCacheKey other = (ScriptCacheKey) o;
        return (selection == null ? other.selection == null : selection.equals(other.selection))
                && (text == null ? other.text == null : text.equals(other.text));
    }

    @Override
    public int hashCode() {
        int result = selection != null ? selection.hashCode() : 0;
        return 31 * result + (text != null ? text.hashCode() : 0);
    }
}

package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.completion.ScriptTemplate;

/**
 * A range reported against the generated code, seen as a range of the script's source. The
 * start is -1 when it lies in wrapper code; the end of a range is its last character plus one.
 */
public abstract class MappedRange implements Selection {
    private final ScriptTemplate template;

    protected MappedRange(ScriptTemplate template) {
        this.template = template;
    }

    /** Start in the generated code. */
    protected abstract int getSourceStart();

    /** Last character in the generated code (inclusive). */
    protected abstract int getSourceEnd();

    @Override
    public int getStartOffset() {
        return template.toSourceOffset(getSourceStart(), false);
    }

    @Override
    public int getEndOffset() {
        return template.toSourceOffset(getSourceEnd() + 1, true);
    }
}

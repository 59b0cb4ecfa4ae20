package com.welneria.codeeditor.analysis.eclipse;

/**
 * A replacement recorded against the generated code ("full source"); as a
 * {@link com.welneria.codeeditor.analysis.SourceEdit} it gives the same replacement in the
 * script's source.
 */
public interface SourceEdit extends com.welneria.codeeditor.analysis.SourceEdit {
    /** Offset in the generated code. */
    int getFullSourceOffset();

    /** Replaced length in the generated code. */
    int getFullSourceLength();

    /** The inserted text. */
    String getText();
}

package com.welneria.codeeditor.analysis;

/**
 * One replacement in the edited source: the range from the offset over the given length is
 * replaced by the replacement text.
 */
public interface SourceEdit {

    int getOffset();

    int getLength();

    String getReplacement();
}

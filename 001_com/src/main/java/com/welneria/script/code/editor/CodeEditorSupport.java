package com.welneria.script.code.editor;

import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;

/**
 * Gives the code editor the configured JDKs and the host that holds the current selection.
 *
 * @param <T> the JDK entries
 */
public interface CodeEditorSupport<T extends EditorModel> {

    /**
     * @return the configured JDKs
     */
    EditorContext2<T> getEditorModel();

    CodeEditorHost<T> getSelf();
}

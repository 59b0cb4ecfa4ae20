package com.welneria.script.code.editor;

import com.welneria.base.compile.root.RootDir;

/**
 * What a page that configures script compilation tells the code editor: the design-time JDK as
 * currently selected, before it is saved, and the compilation context that follows from it.
 *
 * @param <T> the JDK entries
 */
public interface CodeEditorHost<T> {

    /**
     * @return the name of the selected JDK
     */
    String getSourceText();

    /**
     * @return the home directory of the selected JDK, or null if none is selected
     */
    String getHintText();

    /**
     * Selects the JDK.
     */
    void setValue(T value);

    /**
     * @return the JDK or Java version the scripts are compiled against
     */
    RootDir getValue();
}

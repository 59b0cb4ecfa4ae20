package com.welneria.editor.model.jdk;

import com.welneria.codeeditor.config.JavaVersion;

/**
 * Where the code editor compiles scripts for: a named source with the Java version the scripts
 * are compiled against.
 */
public interface Source<C> {

    String getName();

    JavaVersion getSource();
}

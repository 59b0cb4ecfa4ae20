/*
 * Decides which class path entries a search keeps, and by default asks for class files only.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.classbrowser.ClassEntry;

import java.io.IOException;

public interface ClassAcceptor {
    
    boolean accepts(ClassEntry entry) throws IOException;

    default boolean isClassesOnly() {
        return true;
    }
}

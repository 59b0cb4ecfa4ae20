/*
 * Decides whether a class entry belongs in a search result; reading the entry may fail with an
 * IOException.
 */
package com.welneria.framework.classsource;

import java.io.IOException;

public interface ClassFilter {
    boolean accept(ClassEntry e) throws IOException;
}

package com.welneria.framework.classbrowser;

import java.io.IOException;

/**
 * Interface for filters finding classes appropriate for a particular purposes,
 * e.g., classes with a main method, subclasses of a given type, etc.
 */
public interface ClassFilter {
    public boolean accepts(ClassEntry classEntry) throws IOException;
}

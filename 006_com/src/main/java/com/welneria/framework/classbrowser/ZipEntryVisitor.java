package com.welneria.framework.classbrowser;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Simple supporting interface for visiting zip-based entries. */
public interface ZipEntryVisitor {
    /**
     * An IOException thrown here stops the visit of all remaining entries.
     */
    public void visit(ZipEntry je, ZipFile jar) throws IOException;
}

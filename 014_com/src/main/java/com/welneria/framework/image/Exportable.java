package com.welneria.framework.image;

import java.io.File;
import java.io.PrintWriter;

/**
 * Something that can write itself into an HTML export, copying the files it refers to into the
 * export's folder.
 */
public interface Exportable {

    void exportTo(PrintWriter out, File dir);
}

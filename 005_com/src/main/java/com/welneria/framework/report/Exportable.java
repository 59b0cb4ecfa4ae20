package com.welneria.framework.report;

import java.io.File;
import java.io.PrintWriter;

/**
 * Something that can write itself into an HTML report, copying the files it refers to into the
 * report's folder.
 */
public interface Exportable {

    void export(PrintWriter out, File dir);
}

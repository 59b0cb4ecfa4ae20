package com.selmevel.ui.html;

import java.io.File;
import java.io.PrintWriter;

/** Interface for icons that can write to HTML output. */
public interface HtmlWritable {

	/**
	 * Writes this icon to HTML output.
	 *
	 * @param writer -
	 *            output writer
	 * @param resourceDir -
	 *            output directory for resource files
	 */
	void writeHtml(PrintWriter writer, File resourceDir);

}

package com.welneria.framework.gui;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that matches by extension, or by whole file name for entries with an inner
 * dot.
 */
public class ExtensionFileFilter extends FileFilter {

	/** List of file extensions. Always uses ignore case. */
	private String[] extensions;

	/**
	 * Description of this file filter, followed by its list of extensions. Example:
	 * Images (*.gif, *.jpg)
	 */
	private String description;

	/**
	 * Constructs a file filter that accepts files with the specified extension.
	 * 
	 * @param extension
	 *            the file extension, with or without a leading . (dot).
	 * @param description
	 *            the description of the format.
	 */
	public ExtensionFileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	/**
	 * Constructs a file filter that accepts files with the specified extensions.
	 * 
	 * @param extensions
	 *            the file extension(s), each with or without a leading . (dot). An element containing a dot after its
	 *            first character is matched against the whole file name. An element with the value "*" makes this
	 *            filter match all files.
	 * @param description
	 *            the description of the format.
	 */
	public ExtensionFileFilter(String[] extensions, String description) {
		this.extensions = extensions;

		StringBuilder filtersPart = new StringBuilder();
		for (String ext : extensions) {
			if (filtersPart.length() > 0)
				filtersPart.append(", ");

			// Example: "png" shows as "*.png", ".png" as "*.png", and "a.txt" is left as it is.
			int pos = ext.indexOf('.');
			if (pos == -1) {
				// No period at all -- prepend "*." so we get "*.png".
				filtersPart.append("*.");
			}
			else if (pos == 0) {
				// Already starting with period -- prepend "*" for the "*.png".
				filtersPart.append("*");
			}

			filtersPart.append(ext);
		}
		this.description = description + " (" + filtersPart.toString() + ")";
	}

	/**
	 * Returns true if the specified file matches this file filter. Directories are always accepted.
	 * 
	 * @param f
	 *            the file to check.
	 */
	public boolean accept(File f) {
		// Override so that directories are shown.

		if (f.isDirectory()) {
			return true;
		}

		// Get filename and compare to file extension.

		String name = f.getName();

		// With no dot in the name, ext stays empty, so no extension entry can match, though "*"
		// still does.
		String ext = "";
		// Make sure the filename has at least one period in it (for file extension)
		if (name.lastIndexOf(".") > -1) {
			ext = name.toLowerCase();
		}

		for (String extension : extensions) {
			if (extension.equals("*")) {
				return true;
			}
			else if (extension.indexOf('.') > 0) {
				if (name.equalsIgnoreCase(extension)) {
					return true;
				}
			}
			else if (ext.endsWith(extension.toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the human readable description of this filter. For example: Images (*.gif) or Images (*.jpg, *.jpeg)
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the file extension(s) associated with this file format.
	 */
	public String[] getExtensions() {
		return extensions;
	}

	/**
	 * Compares this ExtensionFileFilter instance with another ExtensionFileFilter and indicates if they are equal.
	 * 
	 * @param obj
	 *            the reference object with which to compare.
	 * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		// Only the extension arrays are compared; the description is ignored. hashCode is not
		// overridden to match.
		return (obj instanceof ExtensionFileFilter) && Arrays.equals(((ExtensionFileFilter) obj).extensions, extensions);
	}

}

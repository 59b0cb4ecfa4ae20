/*
 * One-way converter that turns a File into its path text and passes Strings through unchanged;
 * fromText always throws UnsupportedOperationException.
 */
package app.swing.table;

import java.io.File;
import java.io.IOException;

import graph.transform.Converter;

/**
 * Converts files to their path text; converting text back is not supported.
 */
class PathConverter implements Converter {

    public String toText(Object value, Class valueType) throws IllegalArgumentException {
        if (value instanceof File) {
            try {
                // The canonical path resolves "." and ".." but can fail with IOException, in which
                // case the absolute path is returned.
                return ((File) value).getCanonicalPath();
            } catch (IOException ex) {
                return ((File) value).getAbsolutePath();
            }
        } else if (value instanceof String) {
            return (String) value;
        } else {
            // Any other value, null included, becomes an empty string.
            return "";
        }
    }

    public Object fromText(String text, Class valueType) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }
}

// Stand-in for the installer runtime's com.install4j.runtime.filechooser.MultiFileFilter (not the real product): only the members this project calls.
package com.install4j.runtime.filechooser;

import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.util.Locale;

/**
 * Accepts files by their extensions ("*" for any file) or, when exact, by their whole names.
 * Directories are always accepted so that the user can move through them.
 */
public class MultiFileFilter extends FileFilter {

    private final String[] suffixes;
    private final String description;
    private final boolean exact;

    public MultiFileFilter(String[] extensions, String description) {
        this(extensions, description, false);
    }

    public MultiFileFilter(String extension, String description) {
        this(new String[] {extension}, description, false);
    }

    /**
     * @param exact whether the name is a complete file name instead of an extension
     */
    public MultiFileFilter(String name, String description, boolean exact) {
        this(new String[] {name}, description, exact);
    }

    private MultiFileFilter(String[] suffixes, String description, boolean exact) {
        this.suffixes = new String[suffixes == null ? 0 : suffixes.length];
        for (int i = 0; i < this.suffixes.length; i++) {
            String suffix = suffixes[i] == null ? "" : suffixes[i];
            this.suffixes[i] = exact ? suffix : suffix.startsWith(".") ? suffix.substring(1) : suffix;
        }
        this.description = description;
        this.exact = exact;
    }

    public boolean isExact() {
        return exact;
    }

    public String[] getSuffixes() {
        return suffixes.clone();
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        for (String suffix : suffixes) {
            if (exact ? name.equalsIgnoreCase(suffix)
                    : suffix.equals("*") || name.toLowerCase(Locale.ROOT).endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder patterns = new StringBuilder();
        for (String suffix : suffixes) {
            if (patterns.length() > 0) {
                patterns.append(", ");
            }
            patterns.append(exact ? suffix : suffix.equals("*") ? "*" : "*." + suffix);
        }
        return description == null || description.isEmpty() ? patterns.toString() : description + " (" + patterns + ")";
    }

    /**
     * The extension a saved file gets when it has none, or null.
     */
    String getDefaultExtension() {
        return !exact && suffixes.length > 0 && !suffixes[0].equals("*") && !suffixes[0].isEmpty() ? suffixes[0] : null;
    }
}

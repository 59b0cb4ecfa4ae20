package com.welneria.framework.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for HTML exports: copies image resources next to the HTML file and writes img tags
 * that refer to them.
 */
public class ExportUtils {

    /**
     * Client property of a cell renderer whose values are numbers, for exports that align them.
     */
    public static final String NUMERIC_KEY = "numeric";

    /**
     * Client property of a component that only marks a row, such as a hint icon, and holds no
     * value for exports.
     */
    public static final String MARKER_PROPERTY = "marker";

    /**
     * Copies the class path resource into the folder under its file name, unless a file of that
     * name is there already. A missing resource is reported on stderr and copies nothing.
     */
    public static void exportResource(String resourceName, File dir) {
        File target = new File(dir, new File(resourceName).getName());
        if (target.exists()) {
            return;
        }
        ClassLoader loader = ExportUtils.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resourceName.startsWith("/") ? resourceName.substring(1) : resourceName)) {
            if (in == null) {
                System.err.println("Resource not found for export: " + resourceName);
                return;
            }
            dir.mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an img tag for the image exported under the file name of the resource, followed by
     * a non-breaking space when asked for.
     */
    public static void writeImageTag(PrintWriter out, String resourceName, int width, int height, boolean nbsp) {
        out.print("<img src=\"" + new File(resourceName).getName() + "\" width=\"" + width + "\" height=\"" + height + "\" alt=\"\">");
        if (nbsp) {
            out.print("&nbsp;");
        }
    }

    /**
     * The file name of an image written beside an HTML export: the export's name without its
     * extension, then "_" and the prefix, as a PNG ("calls.html" and "graph" give
     * "calls_graph.png").
     */
    public static String createImageName(String prefix, File exportFile) {
        String name = exportFile.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name + "_" + prefix + ".png";
    }

    /**
     * The image's file in the export's directory.
     */
    public static File getImageFile(File exportFile, String imageName) {
        return new File(exportFile.getAbsoluteFile().getParentFile(), imageName);
    }
}

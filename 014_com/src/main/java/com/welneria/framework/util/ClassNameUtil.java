package com.welneria.framework.util;

/**
 * Splits and joins Java class names in their dotted form.
 */
public class ClassNameUtil {

    private ClassNameUtil() {
    }

    /**
     * A name without a dot is in the default package, which gives "".
     */
    public static String getPackageName(String className) {
        int i = className.lastIndexOf('.');
        return i == -1 ? "" : className.substring(0, i);
    }

    /**
     * A class of the default package (a null or empty package name) keeps its simple name.
     */
    public static String getQualifiedName(String packageName, String className) {
        if (packageName == null || packageName.isEmpty()) {
            return className;
        }
        return packageName + "." + className;
    }

    /**
     * The name as Java source writes it: path separators become dots and array descriptors such
     * as "[[Ljava.lang.String;" or "[I" become "java.lang.String[][]" or "int[]".
     */
    public static String getDisplayName(String className) {
        String name = className.replace('/', '.');
        int dimensions = 0;
        while (dimensions < name.length() && name.charAt(dimensions) == '[') {
            dimensions++;
        }
        if (dimensions == 0) {
            return name;
        }
        String element = name.substring(dimensions);
        if (element.startsWith("L") && element.endsWith(";")) {
            element = element.substring(1, element.length() - 1);
        } else if (element.length() == 1) {
            element = switch (element.charAt(0)) {
                case 'Z' -> "boolean";
                case 'B' -> "byte";
                case 'C' -> "char";
                case 'S' -> "short";
                case 'I' -> "int";
                case 'J' -> "long";
                case 'F' -> "float";
                case 'D' -> "double";
                default -> element;
            };
        }
        return element + "[]".repeat(dimensions);
    }
}

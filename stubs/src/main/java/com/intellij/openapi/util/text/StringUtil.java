// Stand-in for the IDE's string utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(String[] strings, int startIndex, int endIndex, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                result.append(separator);
            }
            result.append(strings[i]);
        }
        return result.toString();
    }
}

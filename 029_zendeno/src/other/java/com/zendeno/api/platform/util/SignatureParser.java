/*
 * Turns JVM type descriptors such as (IJ)V into Java-style type lists. Each public method fills a
 * StringBuilder through addSignature, which scans characters until ')' or a space and appends type
 * names separated by ", ". getVerboseReturnType first cuts the text after the first ')', so only
 * the return type is scanned; the other methods scan from the start and stop at the argument
 * list's end.
 */
package com.zendeno.api.platform.util;

/**
 * Converts signatures into verbose forms.
 */
public abstract class SignatureParser {

    private SignatureParser() {
    }

    public static String getVerbose(String rawDataBasedSignature) {
        return getVerbose(rawDataBasedSignature, true);
    }

    public static String getVerbose(String rawDataBasedSignature, boolean includePackage) {
        StringBuilder completeResult = new StringBuilder();
        addSignature(rawDataBasedSignature, completeResult, includePackage);
        return completeResult.toString();
    }

    public static String getVerboseArguments(String rawDataBasedSignature) {
        StringBuilder completeResult = new StringBuilder();
        // The descriptor's own leading '(' is skipped by addSignature, so "(IJ)V" becomes "(int,
        // long)".
        completeResult.append('(');
        addSignature(rawDataBasedSignature, completeResult, true);
        completeResult.append(')');
        return completeResult.toString();
    }

    public static String getVerboseReturnType(String rawDataBasedSignature) {
        return getVerboseReturnType(rawDataBasedSignature, true);
    }

    public static String getVerboseReturnType(String rawDataBasedSignature, boolean includePackage) {
        StringBuilder completeResult = new StringBuilder();
        // Finds the first ')'. Without one the result is an empty string, and "(I)V" yields just
        // "void".
        int indexOfLastParenthesis = rawDataBasedSignature.indexOf(')');
        if (indexOfLastParenthesis >= 0) {
            String returnTypeComponent = rawDataBasedSignature.substring(indexOfLastParenthesis + 1);
            addSignature(returnTypeComponent, completeResult, includePackage);
        }
        return completeResult.toString();
    }

    private static void addSignature(String s, StringBuilder completeResult, boolean includePackage) {
        char[] array = s.toCharArray();
        final int length = array.length;
        boolean readingClassName = false;
        int typeCount = 0;
        int arrayCount = 0;
        for (int i = 0; i < length; i++) {
            char dataTypeCharacter = array[i];
            // A space stops the scan as well as ')', so nothing after it is read.
            if (isStopChar(dataTypeCharacter)) {
                break;
            }
            if (readingClassName) {
                switch (dataTypeCharacter) {
                    case ';':
                        readingClassName = false;
                        break;
                    case '/':
                        completeResult.append('.');
                        continue;
                    default:
                        completeResult.append(dataTypeCharacter);
                        continue;
                }
            } else {
                String result;
                switch (dataTypeCharacter) {
                    case 'B':
                        result = "byte";
                        break;
                    case 'C':
                        result = "char";
                        break;
                    case 'D':
                        result = "double";
                        break;
                    case 'F':
                        result = "float";
                        break;
                    case 'I':
                        result = "int";
                        break;
                    case 'J':
                        result = "long";
                        break;
                    case 'L':
                        result = "";
                        readingClassName = true;
                        break;
                    case 'S':
                        result = "short";
                        break;
                    case 'V':
                        result = "void";
                        break;
                    case 'Z':
                        result = "boolean";
                        break;
                    case '[':
                        // '[' emits nothing itself; it only counts dimensions for the next type.
                        ++arrayCount;
                        continue;
                    default:
                        // '(' and any other unknown character are skipped without output.
                        continue;
                }
                // typeCount counts emitted types, so the separator goes before every type but the
                // first.
                if (typeCount++ > 0) {
                    completeResult.append(", ");
                }
                completeResult.append(result);
            }
            // Every primitive and every ';' that ends a class name flushes the pending dimensions
            // and resets the count, so "[[I" gives "int[][]".
            if (dataTypeCharacter != 'L') {
                // if we are reading a class name, array signifiers come afterwards
                completeResult.append("[]".repeat(Math.max(0, arrayCount)));
                arrayCount = 0;
            }
        }
    }

    private static boolean isStopChar(char c) {
        return c == ')' || c == ' ';
    }

}

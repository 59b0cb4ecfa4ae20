package com.zendeno.api.platform.util;

/**
 * Converts JVM type signatures into readable Java type names.
 */
public abstract class SignatureParser {
    /**
     * The class is abstract with a private constructor, so it can neither be instantiated nor
     * subclassed; only the static methods are used.
     */
    private SignatureParser() {
    }

    /**
     * Returns a verbose version of the argument types of a signature. Names are converted to dot notation.
     */
    public static String getVerbose(String signature) {
        return getVerbose(signature, true);
    }


    /**
     * Returns a verbose version of the argument types of a signature. Names are converted to dot notation.
     *
     * @param signature a signature
     * @param bSpaces   If true, array brackets are written as "[ ]", otherwise as "[]".
     * @return converted signature
     */
    public static String getVerbose(String signature, boolean bSpaces) {
        StringBuffer result = new StringBuffer();
        addSignature(signature, result, bSpaces);
        return result.toString();
    }

    /**
     * Returns a verbose version of the argument types of a signature, enclosed in parentheses.
     */
    public static String getVerboseArguments(String signature) {
        StringBuffer name = new StringBuffer();
        name.append('(');
        addSignature(signature, name, true);
        name.append(')');

        return name.toString();
    }

    /**
     * Reads argument descriptors up to ')' or a space, so the return type is dropped. Example:
     * "(I[Ljava/lang/String;)V" gives "int, java.lang.String[ ]". An empty signature gives "", and
     * a null one throws NullPointerException.
     */
    private static void addSignature(String signature, StringBuffer result, boolean bSpaces) {
        char[] chars = signature.toCharArray();
        int nLen = chars.length;
        boolean bInClassName = false;
        int nArguments = 0, nDimensions = 0;
        char c;
        // The stop check runs before each character is handled, so nothing after the first ')' or
        // space is read.
        for (int i = 0; i < nLen && !isStopChar(c = chars[i]); i++) {
            String argToAdd = null;
            if (bInClassName) {
                if (c != ';') {
                    if (c == '/') {
                        // Package separators are written in dot notation.
                        c = '.';
                    }
                    result.append(c);
                    continue;
                }
                bInClassName = false;
            } else {
                switch (c) {
                    case 'Z':
                        argToAdd = "boolean";
                        break;
                    case 'B':
                        argToAdd = "byte";
                        break;
                    case 'C':
                        argToAdd = "char";
                        break;
                    case 'S':
                        argToAdd = "short";
                        break;
                    case 'I':
                        argToAdd = "int";
                        break;
                    case 'F':
                        argToAdd = "float";
                        break;
                    case 'J':
                        argToAdd = "long";
                        break;
                    case 'D':
                        argToAdd = "double";
                        break;
                    case '[':
                        // Descriptors put '[' before the element type, but Java puts brackets
                        // after it. Dimensions are therefore counted here and written once the
                        // type ends.
                        nDimensions++;
                        continue;
                    case 'L':
                        bInClassName = true;
                        // An empty entry still writes the ", " separator, and the class name
                        // characters that follow are appended after it.
                        argToAdd = "";
                        break;
                    default:
                        // Unrecognised characters such as the leading '(' are skipped without
                        // affecting the argument count.
                        continue;
                }
                if (argToAdd != null) {
                    if (nArguments++ > 0) {
                        result.append(", ");
                    }
                    result.append(argToAdd);
                }
            }
            // Append pending array dimensions once the element type is complete
            if (c != 'L') {
                // For a class type this runs on its closing ';', so the brackets land after the
                // full name.
                for (int nDimension = 0; nDimension < nDimensions; nDimension++) {
                    if (bSpaces) {
                        result.append("[ ]");
                    } else {
                        result.append("[]");
                    }
                }
                nDimensions = 0;
            }
        }
    }

    /**
     * A space also ends parsing, so only the part before the first space is converted.
     */
    private static boolean isStopChar(char c) {
        return c == ')' || c == ' ';
    }
}

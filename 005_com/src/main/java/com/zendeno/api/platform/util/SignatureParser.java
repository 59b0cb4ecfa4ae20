package com.zendeno.api.platform.util;

/**
 * Parser for method, field, and class signatures.
 *
 */
public abstract class SignatureParser {

    private SignatureParser() { }

    /**
     * @param signature method, field, or class signature in internal VM format
     * @return a class, method, or field signature in verbose format
     */
    public static String getVerbose(String signature) {
        return getVerbose(signature, true);
    }

    /**
     *
     * @param signature method, field, or class signature in internal VM format
     * @param spaceBracket if true, use {@code int[ ] x} instead of {@code int[] x}
     * @return a class, method, or field signature in verbose format
     */
    public static String getVerbose(String signature, boolean spaceBracket) {
        StringBuilder buf = new StringBuilder();
        addSignature(signature, buf, spaceBracket);
        return buf.toString();
    }

    /**
     *
     * @param methodSignature method signature in internal VM format
     * @return the arguments of a method signature as one string
     */
    public static String getVerboseArguments(String methodSignature) {
        StringBuilder buf = new StringBuilder();
        buf.append('(');
        addSignature(methodSignature, buf, true);
        buf.append(')');
        return buf.toString();
    }

    /**
     *
     * @param methodSignature method signature in internal VM format
     * @return the return type of a method signature
     */
    public static String getVerboseReturnType(String methodSignature) {
        return getVerboseReturnType(methodSignature, true);
    }

    /**
     *
     * @param methodSignature method signature in internal VM format
     * @param spaceBracket if true, use {@code int[ ] x} instead of {@code int[] x}
     * @return the return type of a method signature
     */
    public static String getVerboseReturnType(String methodSignature, boolean spaceBracket) {
        int rightParen;
        StringBuilder buf = new StringBuilder();
        // A signature without ')' yields an empty string.
        if ((rightParen = methodSignature.indexOf(')')) >= 0) {
            // Only the part after ')' is parsed, so for "(I)V" the result is "void".
            addSignature(methodSignature.substring(rightParen + 1), buf, spaceBracket);
        }
        return buf.toString();
    }

    /**
     * Appends each type in the signature, comma separated. "(I[Ljava/lang/String;)V" gives "int,
     * java.lang.String[ ]" because parsing stops at ')'. A leading '(' and any unknown character
     * are skipped.
     */
    private static void addSignature(String signature,
                                     StringBuilder buf,
                                     boolean spaceBracket) {
        char[] rgChar = signature.toCharArray();
        int nNumArrayDims = 0, nNumArguments = 0;
        boolean fInsideVerbose = false;
        for (int i = 0, n = rgChar.length; i < n; i++) {
            char cur = rgChar[i];
            // Stops at ')' or a space, so a method signature yields only its argument list.
            if (isStopChar(cur)) {
                break;
            }
            String verbose;
            if (fInsideVerbose) {
                // Inside an L...; class name, '/' becomes '.' and ';' ends the name; the array
                // brackets are appended at that point.
                if (cur == ';') {
                    fInsideVerbose = false;
                } else {
                    buf.append(cur == '/' ? '.' : cur);
                    continue;
                }
            } else {
                switch (cur) {
                    case '[':
                        nNumArrayDims++;
                        continue;
                    case 'V':
                        verbose = "void";
                        break;
                    case 'Z':
                        verbose = "boolean";
                        break;
                    case 'B':
                        verbose = "byte";
                        break;
                    case 'C':
                        verbose = "char";
                        break;
                    case 'S':
                        verbose = "short";
                        break;
                    case 'I':
                        verbose = "int";
                        break;
                    case 'J':
                        verbose = "long";
                        break;
                    case 'F':
                        verbose = "float";
                        break;
                    case 'D':
                        verbose = "double";
                        break;
                    case 'L':
                        // Appends the separator now; the class name characters follow one by one
                        // in later iterations.
                        verbose = "";
                        fInsideVerbose = true;
                        break;
                    default:
                        continue;
                }
                // The comma comes before every type except the first, so a field or class
                // signature gets no comma.
                if (nNumArguments++ > 0) { // only used for method signatures
                    buf.append(", ");
                }
                buf.append(verbose);
            }
            // An 'L' defers its brackets until the closing ';', so "[[Ljava/lang/Object;" ends as
            // "java.lang.Object[ ][ ]". The counter is reset after each complete type.
            if (cur != 'L') {
                for (int j = 0; j < nNumArrayDims; j++) {
                    if (spaceBracket) {
                        buf.append("[ ]");
                    } else {
                        buf.append("[]");
                    }
                }
                nNumArrayDims = 0;
            }
        }
    }

    private static boolean isStopChar(char c) {
        return c == ')' || c == ' ';
    }
}

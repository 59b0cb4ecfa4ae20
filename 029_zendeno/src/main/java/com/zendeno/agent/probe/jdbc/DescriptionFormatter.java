package com.zendeno.agent.probe.jdbc;

/**
 * Turns the text of a JDBC call (an SQL statement) into the description a call record shows: line
 * breaks and runs of blanks become single blanks, and a leading comment is dropped on request.
 */
public class DescriptionFormatter {

    public static String format(String statement, boolean removeLeadingComment) {
        if (statement == null) {
            return null;
        }
        String text = statement.trim();
        if (removeLeadingComment) {
            text = stripLeadingComment(text);
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean blank = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                blank = true;
            } else {
                if (blank && result.length() > 0) {
                    result.append(' ');
                }
                blank = false;
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Drops leading block comments and line comments, e.g. "/* tag *&#47; select 1" gives
     * "select 1". An unterminated comment leaves the text as it is.
     */
    static String stripLeadingComment(String text) {
        String rest = text;
        while (true) {
            if (rest.startsWith("/*")) {
                int end = rest.indexOf("*/", 2);
                if (end < 0) {
                    return rest;
                }
                rest = rest.substring(end + 2).trim();
            } else if (rest.startsWith("--")) {
                int end = rest.indexOf('\n');
                if (end < 0) {
                    return rest;
                }
                rest = rest.substring(end + 1).trim();
            } else {
                return rest;
            }
        }
    }
}

/*
 * Masks literals in a SQL string in a single left-to-right scan. Each single-quoted string and
 * each standalone numeric literal is replaced by one '?', and each double-quoted string is
 * replaced too when the flag is set. maskLiterals tracks the quote state and whether the previous
 * character was a delimiter or an escape. It hands number candidates to scanNumberEnd, which uses
 * the digit skippers and isSqlDelimiter to find where a number ends. When nothing is masked, the
 * input instance itself is returned and no builder is allocated.
 */
package com.zendeno.agent.probe.apache5;

public class SqlNormalizer {
    // Replaces quoted and numeric literals with '?'; double-quoted text only when the flag is set
    public static String maskLiterals(String sql, boolean alwaysInsertPlaceholder) {
        // Stays null until the first replacement; copyFrom marks the start of the input that has
        // not yet been copied into it.
        StringBuilder normalized = null;
        int len = sql.length();
        boolean inSingle = false;
        boolean inDouble = false;
        // Starts true so that a number at index 0 counts as standalone.
        boolean prevIsDelimiter = true;
        // True for exactly one character after an escaping backslash or after the first quote of a
        // doubled pair, so the next quote is taken as content and does not open or close a
        // literal.
        boolean prevIsBackslash = false;
        int copyFrom = 0;
        for (int i = 0; i < len; ++i) {
            char c = sql.charAt(i);
            boolean isDelimiter = false;
            boolean isBackslash = false;
            switch (c) {
                case '\"': {
                    // Inside a single-quoted literal, or right after an escape, a double quote is
                    // plain content.
                    if (inSingle || prevIsBackslash) break;
                    if (!inDouble) {
                        inDouble = true;
                        if (!alwaysInsertPlaceholder) break;
                        if (normalized == null) {
                            normalized = new StringBuilder();
                        }
                        // Copies the text before the opening quote. Moving copyFrom past the quote
                        // means the quoted content is skipped once the closing quote moves
                        // copyFrom again.
                        normalized.append(sql, copyFrom, i);
                        normalized.append('?');
                        copyFrom = i + 1;
                        break;
                    }
                    // a doubled quote inside the literal escapes the next one
                    if (i < len - 1 && sql.charAt(i + 1) == '\"') {
                        isBackslash = true;
                        break;
                    }
                    inDouble = false;
                    if (!alwaysInsertPlaceholder) break;
                    // Skips the literal's content and its closing quote, which the '?' already
                    // stands for.
                    copyFrom = i + 1;
                    break;
                }
                case '\'': {
                    if (inDouble || prevIsBackslash) break;
                    if (!inSingle) {
                        inSingle = true;
                        if (normalized == null) {
                            normalized = new StringBuilder();
                        }
                        normalized.append(sql, copyFrom, i);
                        normalized.append('?');
                        copyFrom = i + 1;
                        break;
                    }
                    if (i < len - 1 && sql.charAt(i + 1) == '\'') {
                        // Same doubling rule as for double quotes: in 'it''s' the first quote of
                        // the pair escapes the second, and the literal ends only at the last
                        // quote.
                        isBackslash = true;
                        break;
                    }
                    inSingle = false;
                    copyFrom = i + 1;
                    break;
                }
                case '0': 
                case '1': 
                case '2': 
                case '3': 
                case '4': 
                case '5': 
                case '6': 
                case '7': 
                case '8': 
                case '9': 
                case '+': 
                case '-': 
                case '.': {
                    int endNumber = -1;
                    // Only a candidate that follows a delimiter is scanned, so digits inside
                    // identifiers such as col1 are kept. Inside quotes nothing is flagged as a
                    // delimiter, so prevIsDelimiter stays false there.
                    if (prevIsDelimiter) {
                        endNumber = SqlNormalizer.scanNumberEnd(sql, c, i, len);
                        if (endNumber > 0) {
                            if (normalized == null) {
                                normalized = new StringBuilder();
                            }
                            normalized.append(sql, copyFrom, i);
                            normalized.append('?');
                            copyFrom = endNumber;
                            // Example: in "id = 42 AND" the scan at '4' returns the index of the
                            // space after '2', so "42" becomes '?'. With the loop's ++i, scanning
                            // resumes at that space.
                            i = endNumber - 1;
                        }
                    }
                    if (endNumber > 0) break;
                    // A sign or dot that does not start a number still acts as a delimiter outside
                    // literals: in "x+1", '+' follows 'x' and is not scanned, but it flags the '1'
                    // as standalone, giving "x+?".
                    if ((c == '+' || c == '-' || c == '.') && !inDouble && !inSingle && !prevIsBackslash) {
                        isDelimiter = true;
                        break;
                    }
                    break;
                }
                case '\\': {
                    // A backslash escapes only inside a literal, and the second of two backslashes
                    // does not escape the character after it.
                    isBackslash = (inSingle || inDouble) && !prevIsBackslash;
                    break;
                }
                default: {
                    if (SqlNormalizer.isSqlDelimiter(c) && !inSingle && !inDouble && !prevIsBackslash) {
                        isDelimiter = true;
                    }
                    break;
                }
            }
            prevIsDelimiter = isDelimiter;
            prevIsBackslash = isBackslash;
        }
        // Appends the tail after the last replacement. copyFrom is positive whenever the builder
        // exists, and it equals len when the input ended with a masked literal, leaving nothing to
        // copy.
        if (copyFrom > 0 && copyFrom < len) {
            normalized.append(sql, copyFrom, len);
        }
        return normalized == null ? sql : normalized.toString();
    }

    // Returns the end index of a numeric literal starting at start, or -1 if there is none
    private static int scanNumberEnd(String s, char firstChar, int start, int end) {
        char c;
        int nrStart;
        // The 0x form needs at least one hex digit and must be followed by a delimiter or the end,
        // so 0x1F is masked but 0xZ returns -1.
        if (firstChar == '0' && start < end - 1 && ((c = s.charAt(start + 1)) == 'x' || c == 'X')) {
            nrStart = skipHexDigits(s, (start += 2), end);
            if (nrStart == start) {
                return -1;
            }
            if (nrStart != end && !SqlNormalizer.isSqlDelimiter(s.charAt(nrStart))) {
                return -1;
            }
            return nrStart;
        }
        char c2 = firstChar;
        // A leading sign must be followed by a digit or a dot; the "--" of a comment returns -1
        // because no digits follow.
        if (c2 == '+' || c2 == '-') {
            if (++start == end) {
                return -1;
            }
            c2 = s.charAt(start);
        }
        // A leading dot, as in ".5", starts directly in the fraction, so a later dot is not taken
        // as part of the number.
        boolean hasFraction = c2 == '.';
        if (hasFraction) {
            ++start;
        }
        nrStart = start;
        int nrEnd = skipDecimalDigits(s, start, end);
        if (nrEnd == nrStart) {
            return -1;
        }
        if (nrEnd == end) {
            return nrEnd;
        }
        c2 = s.charAt(nrEnd);
        // Example 1.5e-3f: the digits "1", then the fraction "5", then the exponent "-3" with its
        // optional sign, then the suffix 'f'. The result is the index after 'f' if a delimiter or
        // the end follows.
        if (!hasFraction && c2 == '.') {
            nrEnd = SqlNormalizer.skipDecimalDigits(s, nrEnd + 1, end);
        }
        if (nrEnd == end) {
            return nrEnd;
        }
        c2 = s.charAt(nrEnd);
        // The exponent letter counts only when another character follows it, and the exponent must
        // have digits; for "1e" at the end, the 'e' fails the final delimiter check.
        if ((c2 == 'e' || c2 == 'E') && nrEnd < end - 1) {
            c2 = s.charAt(++nrEnd);
            if (c2 == '+' || c2 == '-') {
                ++nrEnd;
            }
            nrStart = nrEnd;
            nrEnd = SqlNormalizer.skipDecimalDigits(s, nrEnd, end);
            if (nrEnd == nrStart) {
                return -1;
            }
            if (nrEnd == end) {
                return nrEnd;
            }
            c2 = s.charAt(nrEnd);
        }
        if (c2 == 'f' || c2 == 'F' || c2 == 'd' || c2 == 'D') {
            ++nrEnd;
        }
        if (nrEnd == end) {
            return nrEnd;
        }
        // Any other trailing character, as in "12ab", rejects the whole candidate, so it stays as
        // text.
        if (SqlNormalizer.isSqlDelimiter(s.charAt(nrEnd))) {
            return nrEnd;
        }
        return -1;
    }

    /**
     * Returns the index of the first non-digit at or after start, or end if there is none; codes
     * 48 to 57 are '0' to '9'.
     */
    private static int skipDecimalDigits(String s, int start, int end) {
        while (start < end) {
            int c = s.charAt(start);
            if (c < 48 || c > 57) {
                return start;
            }
            ++start;
        }
        return start;
    }

    /**
     * Same contract as skipDecimalDigits, but it accepts 0-9, A-F and a-f.
     */
    private static int skipHexDigits(String s, int start, int end) {
        while (start < end) {
            char c = s.charAt(start);
            if ((c < '0' || c > '9') && !SqlNormalizer.isHexDigit(c)) {
                return start;
            }
            ++start;
        }
        return start;
    }

    private static boolean isHexDigit(char c) {
        return c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f';
    }

    /**
     * Characters after which a number counts as standalone and which may end a number. '.' is not
     * among them; '+', '-' and '.' reach the number case of maskLiterals, which flags them as
     * delimiters itself.
     */
    private static boolean isSqlDelimiter(char c) {
        switch (c) {
            case ' ': 
            case ',': 
            case '*': 
            case '=': 
            case '/': 
            case ';': 
            case '(': 
            case ')': 
            case '-': 
            case '>': 
            case '\n': 
            case '|': 
            case '<': 
            case '+': 
            case ':': 
            case '%': 
            case '&': 
            case '?': {
                return true;
            }
        }
        return false;
    }
}

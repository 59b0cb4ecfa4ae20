package com.zendeno.agent.util;

/**
 * Picks path segments of a request URI by position and masks the segments that are numeric ids,
 * so that requests for different ids of the same resource fall into one group.
 */
public class NumericIdMasker {

    public static final String NUMERIC_ID_PLACEHOLDER = "{id}";

    /**
     * Appends the segments from position fromSegmentPos to upToSegmentPos (1-based, inclusive) of
     * path to sb, each preceded by a slash. With maskNumericIds, an all-digit segment is replaced by
     * placeholder. Matrix parameters (";name=value") of a segment are dropped unless
     * keepSegmentParameters is set.
     */
    public static void appendMaskedPath(StringBuilder sb, String path, int fromSegmentPos, int upToSegmentPos,
                                        boolean maskNumericIds, String placeholder, boolean keepSegmentParameters) {
        int pos = 0;
        int start = 0;
        int length = path.length();
        while (start <= length) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = length;
            }
            if (end > start) {
                pos++;
                if (pos > upToSegmentPos) {
                    return;
                }
                if (pos >= fromSegmentPos) {
                    String segment = path.substring(start, end);
                    if (!keepSegmentParameters) {
                        int semicolon = segment.indexOf(';');
                        if (semicolon >= 0) {
                            segment = segment.substring(0, semicolon);
                        }
                    }
                    sb.append('/');
                    sb.append(maskNumericIds && isNumeric(segment) ? placeholder : segment);
                }
            }
            start = end + 1;
        }
    }

    private static boolean isNumeric(String segment) {
        if (segment.isEmpty()) {
            return false;
        }
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

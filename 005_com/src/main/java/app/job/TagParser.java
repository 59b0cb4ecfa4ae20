package app.job;

import java.util.Properties;

/**
 * Reads tags, their attributes and element text from a token stream.
 */
class TagParser {

    private static int limit = 5;
    
    /** Find start-element  <tagname 
     * 
     * @param tokenizer
     * @param tag
     * @return attributes, or null if the tag was not found
     */
    public static Properties findTag(TagTokenizer tokenizer, String tag) {
        // Exceptions from nextToken are dropped. token then keeps its last value and the loops
        // retry while tokens remain.
        boolean debugging = Job.debugging;
        String token = "";
        try {
            while (tokenizer.hasMoreTokens()) {
                // Only the token right after a "<" is compared with tag, so text content equal to
                // the tag name is not taken as a match.
                if (token.equals(tag) || debugging) {
                    break;
                }
                // skip to the next "<"
                while (tokenizer.hasMoreTokens()) {
                    if (token.equals("<")) {
                        break;
                    }
                    try {
                        token = tokenizer.nextToken();
                    } catch (Exception ex) {
                    }
                }
                // the token after "<"
                try {
                    token = tokenizer.nextToken();
                } catch (Exception ex) {
                }
            }
            // now at attributes
            if (!token.equals(tag)) {
                // Reached when the stream ends before a "<tag" is found.
                return null;
            }
        }catch(Exception ex){
            throw ex;
        }
        if (token.equals(tag)) {
            Properties props = new Properties();
            readAttributes(tokenizer, props);
            return props;
        }
        return null;
    }

    /** Find start-element  <tagname 
     * 
     * @param tokenizer
     * @param tag
     * @return element text, or null if the tag was not found
     */
    public static String readElementText(TagTokenizer tokenizer, String tag) {
        boolean debugging = Job.debugging;
        String token = "";
        // text collects the tokens read before the matching tag, except the "<" tokens themselves
        // and the names of non-matching tags' "<".
        StringBuffer text = new StringBuffer();
        try {
            while (tokenizer.hasMoreTokens()) {
                if (token.equals(tag) || debugging) {
                    break;
                }
                // collect the text up to the next "<"
                while (tokenizer.hasMoreTokens()) {
                    if (token.equals("<")) {
                        break;
                    }
                    try {
                        token = tokenizer.nextToken();
                    } catch (Exception ex) {
                    }
                    if (!token.equals("<")) {
                        text.append(token);
                    }
                }
                // the token after "<"
                try {
                    token = tokenizer.nextToken();
                } catch (Exception ex) {
                }
                if (!token.equals(tag)) {
                    text.append(token);
                }
            }
            // now at attributes
            if (!token.equals(tag)) {
                return null;
            }
        } catch (Exception ex) {
            throw ex;
        }

        if (token.equals(tag)) {
            String value = "";
            Properties props = new Properties();
            while (value != null) {
                value = readQuotedValue(tokenizer);
                if (debugging) {
                    return value;
                }
                // readQuotedValue returns null once the ">" ending the start tag comes before any
                // quote, which ends the attribute loop.
                if (value == null || !tokenizer.hasMoreTokens()) {
                    return text.toString();
                }
                while (tokenizer.hasMoreTokens()) {
                    if (!token.equals("=")) {
                        try {
                            token = tokenizer.nextToken();
                        } catch (Exception ex) {
                        }
                    } else {
                        break;      // inner loop only
                    }
                }
                props.setProperty(value, readQuotedValue(tokenizer));
            }
        }
        return text.toString();
    }

    /**
     * Skips to the next "<", reads the tag's attributes into props.
     * 
     * @param tokenizer
     * @param props
     * @return  TOKEN following <, or null if there is none
     */
    public static String parseTag(TagTokenizer tokenizer, Properties props) {
        boolean debugging = Job.debugging;
        String tagname = "";
        String token = "";
        try {
            while (tokenizer.hasMoreTokens()) {
                if (debugging) {
                    return null;
                }
                if (token.equals("<")) {
                    break;
                }
                try {
                    token = tokenizer.nextToken();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            throw ex;
        }

        // have <    read  tag and attributes
        if (!tokenizer.hasMoreTokens()) {
            return null;
        }
        try {
            tagname = tokenizer.nextToken();
        } catch (Exception ex) {
        }

        readAttributes(tokenizer, props);
        return tagname;
    }

    // reads name="value" pairs up to the closing  >
    private static void readAttributes(TagTokenizer tokenizer, Properties props) {
        boolean debugging = Job.debugging;
        String value = "";
        String parameterName = "";
        try {
            while (tokenizer.hasMoreTokens()) {
                // Starting with "\n" forces the whitespace loop to read at least one token.
                String token = "\n";
                // skip white space
                while (!debugging && tokenizer.hasMoreTokens()
                        && (token.equals("\t") || token.equals("\n") || token.equals("\r")
                        || token.equals(" ") || token.equals("\f"))) {
                    try {
                        token = tokenizer.nextToken();
                    } catch (Exception ex) {
                    }
                }

                if (token.equals(">")) {
                    break;
                }
                // The attribute name is the first non-whitespace token. If ">" comes before "=",
                // that name is dropped and the tag ends.
                parameterName = token;
                if (!tokenizer.hasMoreTokens()) {
                    break;
                }
                // skip to the "=" or the end of the tag
                while (!debugging && tokenizer.hasMoreTokens()
                        && !token.equals("=") && !token.equals(">")) {
                    try {
                        token = tokenizer.nextToken();
                    } catch (Exception ex) {
                    }
                }

                if (token.equals(">")) {
                    break;
                }
                value = readQuotedValue(tokenizer);
                props.setProperty(parameterName, value);
                if (debugging) {
                    break;
                }
            }

        } catch (Exception ex) {
            throw ex;
        }
    }

    // read through tokens until the "\"" token; null if a ">" comes first
    private static String readQuotedValue(TagTokenizer tokenizer) {
        boolean debugging = Job.debugging;
        String token = "";
        String value = "";
        // skip to the opening quote
        while (!debugging && tokenizer.hasMoreTokens()) {
            if (token.equals("\"")) {
                break;
            }
            try {
                token = tokenizer.nextToken();
                // A ">" before the opening quote means the tag has no further quoted value.
                if (token.equals(">")) {
                    return null;
                }
            } catch (Exception ex) {
            }
        }
        // Reset so the opening quote just read does not end the next loop at once. For example,
        // the tokens "\"", "a", "b", "\"" give "ab".
        token = "";

        // collect the tokens up to the closing quote
        while (!debugging && tokenizer.hasMoreTokens()) {
            if (token.equals("\"")) {
                break;
            }
            try {
                token = tokenizer.nextToken();
                if (!token.equals("\"")) {
                    value = value + token;
                }
            } catch (Exception ex) {
            }
        }

        // If the stream ends before the closing quote, the tokens read so far are returned.
        return value;
    }
}

package app.swing.table;

import java.util.Properties;

import graph.transform.Console2;

/**
 * This parser supports a tag like mark-up languages.
 */
class TagParser {

    /**
     * Searches for the given tag and returns its attributes,
     * or null if the tag is not found.
     */
    public static Properties findTag(Tokenizer tokens, String tagName) {
        Console2.log(LOG_LEVEL, "Search tag.. " + tagName);
        String token = "";
        for (;;) {
            // The loop stops once the token after a "<" equals the tag name or the tokens run out.
            if (tokens.hasMoreTokens() && !token.equals(tagName)) {
                Console2.log(LOG_LEVEL, "Search <.. ");
                // search for next open brace
                while (tokens.hasMoreTokens() 
                    && !token.equals("<")) { 
                    try {
                        token = tokens.nextToken();
                    } catch (Exception ignore) {
                    }
                }
                try {
                    // The token right after "<" is taken as the tag name.
                    token = tokens.nextToken();
                } catch (Exception ignore) {
                    continue;
                }
            } else {
                break;
            }
        }
        if (!token.equals(tagName)) {
            Console2.log(LOG_LEVEL, "Tag not found !");
            return null;
        } else {
            Console2.log(LOG_LEVEL, "Tag found, search key value pairs.. " + tagName);
        }
        if (token.equals(tagName)) {
            Properties bundle = new Properties();
            // read in attributes
            readAttributes(tokens, bundle);
            return bundle;
        }
        return null;
    }

    /**
     * Collects the text in front of the given tag. Returns null, if the tag is not found.
     */
    public static String readTagText(Tokenizer tokens, String tagName) {
        StringBuffer body = new StringBuffer();
        Console2.log(LOG_LEVEL, "Search tag.. " + tagName);
        String token = "";
        for (;;) {
            if (tokens.hasMoreTokens() && !token.equals(tagName)) {
                Console2.log(LOG_LEVEL, "Search <.. ");
                // search for next open brace
                while (tokens.hasMoreTokens() 
                    && !token.equals("<")) { 
                    try {
                        token = tokens.nextToken();
                    } catch (Exception ignore) {
                    }
                    // The "<" itself is left out of the collected text.
                    if (token.equals("<")) {
                        continue;
                    }
                    // All text before the tag is collected, including the names of other tags.
                    body.append(token);
                }
                try {
                    token = tokens.nextToken();
                } catch (Exception ignore) {
                }
                if (!token.equals(tagName)) {
                    body.append(token);
                }
            } else {
                break;
            }
        }
        // no token means, no tag
        if (!token.equals(tagName)) {
            Console2.log(LOG_LEVEL, "Tag not found !");
            return null;
        } else {
            Console2.log(LOG_LEVEL, "Tag found, search key value pairs.. " + tagName);
        }
        if (token.equals(tagName)) {
            String value = "";
            Properties bundle = new Properties();
            // read in attributes
            while (value != null) {
                // A null attribute name means the tag ended.
                value = readAttributeValue(tokens);
                if (value == null) {
                    break;
                }
                while (tokens.hasMoreTokens()) { 
                    // search for the assignment
                    if (token.equals("=")) {
                        break;
                    }
                    try {
                        token = tokens.nextToken();
                    } catch (Exception ignore) {
                    }
                }
                // The value between the next pair of quotes is stored under the name read just
                // before.
                bundle.setProperty(value, readAttributeValue(tokens));
            }
        }
        return body.toString();
    }

    /**
     * Returns the first found tag or null if none found.
     */
    public static String readTag(Tokenizer tokens, Properties attributes) {
        String tagName = "";
        Console2.log(LOG_LEVEL, "Search tag.. ");
        String token = "";
        Console2.log(LOG_LEVEL, "Search <.. ");
        // search for next open brace
        while (tokens.hasMoreTokens() 
            && !token.equals("<")) { 
            try {
                token = tokens.nextToken();
            } catch (Exception ignore) {
            }
        }
        // Running out of tokens before a tag name means there is no tag.
        if (!tokens.hasMoreTokens()) {
            return null;
        }
        try {
            tagName = tokens.nextToken();
        } catch (Exception ignore) {
        }
        Console2.log(LOG_LEVEL, "Tag " + tagName 
            + " found, search key value pairs.. " + tagName);
        // read in attributes
        readAttributes(tokens, attributes);
        return tagName;
    }

    /**
     * Reads name="value" pairs up to the closing &gt; of the tag.
     * White space in front of a name is skipped.
     */
    private static void readAttributes(Tokenizer tokens, Properties attributes) {
        String token = "";
        while (tokens.hasMoreTokens()) {
            // Starts as white space so that the first loop reads a token.
            String name = "\n";
            while (tokens.hasMoreTokens()) { 
                // skip white space
                if (name.equals("\t")
                    || name.equals("\n")
                    || name.equals("\r")
                    || name.equals(" ")
                    || name.equals("\f")) {
                    try {
                        name = tokens.nextToken();
                        Console2.log(LOG_LEVEL, "Examin token " + name);
                    } catch (Exception ignore) {
                    }
                } else {
                    break;
                }
            }
            // A ">" where a name should be ends the tag.
            if (name.equals(">")) {
                break;
            } else {
                String attributeName = name;
                Console2.log(LOG_LEVEL, "Found name: " + attributeName);
                if (!tokens.hasMoreTokens()) {
                    break;
                }
                while (tokens.hasMoreTokens()) { 
                    // search for the assignment
                    if (!name.equals("=")
                        && !name.equals(">")) {
                        try {
                            name = tokens.nextToken();
                        } catch (Exception ignore) {
                        }
                    } else {
                        break;
                    }
                }
                // A name without "=" that reaches ">" is dropped and ends the tag.
                if (name.equals(">")) {
                    break;
                }
                attributes.setProperty(attributeName, readAttributeValue(tokens));
            }
        }
    }

    // Returns the text between the next pair of quotes, or null if the tag ends first.
    private static String readAttributeValue(Tokenizer tokens) {
        String s = "";
        String token = "";
        // search for the opening quote
        while (tokens.hasMoreTokens() && !token.equals("\"")) { 
            try {
                token = tokens.nextToken();
            } catch (Exception ignore) {
                continue;
            }
            // A tag that ends before an opening quote has no value, and null is returned.
            if (token.equals(">")) {
                return null;
            }
        }
        token = "";
        // collect the tokens up to the closing quote
        while (tokens.hasMoreTokens() && !token.equals("\"")) {
            try {
                token = tokens.nextToken();
                if (!token.equals("\"")) {
                    s += token; 
                }
            } catch (Exception ignore) {
            }
        }
        // An unclosed quote returns whatever was collected before the tokens ran out.
        return s;
    }

    private static int LOG_LEVEL = 5;

}

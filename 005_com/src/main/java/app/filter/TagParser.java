package app.filter;

import app.log.Logger2;

import java.util.Properties;

/**
 * Helper class for parsing tags.
 */
class TagParser {

  /**
   * Log tag id
   */
  private static int sLogTag = 5;

  /**
   * Parse a the properties of a tag.
   * 
   * @param pTokenizer TagTokenizer supplying token.
   * @param pTag The name of the tag whose parameter to parse.
   * @return Properties object with properties of tag. returns <code>null</code> if no tag was found
   *         with that name. returns an empty Properties object if there was no etr data
   */
  public static Properties parseTagProperties(TagTokenizer pTokenizer, String pTag) {
    // The tokenizer is consumed as the search runs, so on return it sits just past the closing ">"
    // of the found tag, or at the end when no tag matched.
    Properties props = null;

    String token = null;

    boolean found = false;

    // find tag name
    Logger2.log(sLogTag, "Search tag.. " + pTag);
    token = "";
    // Only a token directly after a "<" is compared with the tag name, so the name appearing
    // inside text or attributes does not count as a match.
    while ((pTokenizer.hasMoreTokens()) && (!token.equals(pTag))) {
      // is this a start of a tag?
      Logger2.log(sLogTag, "Search <.. ");

      while (pTokenizer.hasMoreTokens() && (!token.equals("<"))) {
        try {
          token = pTokenizer.nextToken();
        }
        catch (Exception e) {
        }
      }

      // tag could be the next token
      try {
        // Exceptions from the tokenizer are swallowed, leaving the previous token in place, so a
        // failed read after "<" leaves token as "<" and the outer loop continues.
        token = pTokenizer.nextToken();
      }
      catch (Exception e) {
      }
    }

    // The search can stop because tokens ran out, so the last token is compared again instead of
    // assuming a match.
    found = token.equals(pTag);
    if (!found) {
      Logger2.log(sLogTag, "Tag not found !");
      return null;
    }

    Logger2.log(sLogTag, "Tag found, search key value pairs.. " + pTag);
    if (token.equals(pTag)) {
      props = new Properties();
      parseAttributes(pTokenizer, props);
    }
    return props;
  }

  /**
   * Collects the text up to the tag with the given name and parses the attributes of that tag.
   * Tokens of other tags met on the way, except their opening "&lt;", count as being part of the
   * text.
   * 
   * @param pTokenizer TagTokenizer supplying the token.
   * @param pTag The name if the tag whose text to parse.
   * @return The text preceding the tag <code>pTag</code>, or <code>null</code> if the tag was not
   *         found.
   */
  public static String readTagText(TagTokenizer pTokenizer, String pTag) {
    String token = null;
    String attrName = "";
    String attrValue = null;
    Properties props = null;
    boolean found = false;
    boolean attr = false;
    String text = null;
    StringBuffer sb = new StringBuffer();

    // find tag name
    Logger2.log(sLogTag, "Search tag.. " + pTag);
    token = "";
    // Every token read before the tag, except each "<", goes into the returned text, including the
    // names and attributes of other tags met on the way.
    while ((pTokenizer.hasMoreTokens()) && (!token.equals(pTag))) {
      // is this a start of a tag?
      Logger2.log(sLogTag, "Search <.. ");

      while ((pTokenizer.hasMoreTokens()) && (!token.equals("<"))) {
        try {
          token = pTokenizer.nextToken();
        }
        catch (Exception e) {
        }
        if (!token.equals("<")) {
          sb.append(token);
        }
      }

      // tag could be the next token
      try {
        token = pTokenizer.nextToken();
      }
      catch (Exception e) {
      }

      // The token after "<" belongs to the text unless it is the wanted name; the name itself
      // never appears in the text.
      attr = token.equals(pTag);
      if (!attr) {
        sb.append(token);
      }
    }

    found = token.equals(pTag);
    if (!found) {
      Logger2.log(sLogTag, "Tag not found !");
      return null;
    }

    Logger2.log(sLogTag, "Tag found, search key value pairs.. " + pTag);
    if (token.equals(pTag)) {
      props = new Properties();
      // Attribute pairs are read until readQuotedValue returns null, which happens at ">" or when
      // tokens run out; the collected properties are not returned.
      while (attrName != null) {
        attrName = readQuotedValue(pTokenizer);
        if (attrName == null) {
          return sb.toString();
        }

        // token still holds the tag name on entry, so this loop moves forward to the "=" that
        // follows the attribute name.
        while (pTokenizer.hasMoreTokens() && (!token.equals("="))) {
          try {
            token = pTokenizer.nextToken();
          }
          catch (Exception e) {
          }
        }

        attrValue = readQuotedValue(pTokenizer);
        props.setProperty(attrName, attrValue);
      }
    }
    text = sb.toString();
    return text;
  }

  /**
   * Parse the next tag.
   * 
   * @param pTokenizer TagTokenizer supplying the token.
   * @param pProps Properties object to add the properties to.
   * @return Name of the tag, or <code>null</code> if there was no further tag.
   */
  public static String parseTagName(TagTokenizer pTokenizer, Properties pProps) {
    String token = null;
    String tagName = "";

    boolean found = false;

    // find tag name
    Logger2.log(sLogTag, "Search tag.. ");
    token = "";

    // is this a start of a tag?
    Logger2.log(sLogTag, "Search <.. ");

    // Everything before the next "<" is skipped and discarded.
    while ((pTokenizer.hasMoreTokens()) && (!token.equals("<"))) {
      try {
        token = pTokenizer.nextToken();
      }
      catch (Exception e) {
      }
    }

    // tag could be the next token
    found = pTokenizer.hasMoreTokens();

    if (!found) {
      return null;
    }
    else {
      try {
        tagName = pTokenizer.nextToken();
      }
      catch (Exception e) {
      }
    }

    Logger2.log(sLogTag, "Tag " + tagName + " found, search" + " key value pairs.. " + tagName);

    // parse attributes
    parseAttributes(pTokenizer, pProps);

    return tagName;
  }

  /**
   * Parse additional tag attributes. the end of the tag is marked by a single TagTokenizer ">"
   * token.
   * 
   * @param pTokenizer TagTokenizer providing the tokens.
   * @param pProps Properties object to which the properties are added.
   */
  private static void parseAttributes(TagTokenizer pTokenizer, Properties pProps) {
    String token = "";
    String attrName = "";
    String attrValue = "";
    while (pTokenizer.hasMoreTokens()) {
      // parse one attribute

      // skip white spaces
      token = "\n";
      // Starting token as "\n" makes the loop read at least one token; it keeps reading while the
      // token is a single whitespace character.
      while (pTokenizer.hasMoreTokens() && ((token.equals("\t"))
          || (token.equals("\n")) || (token.equals("\r"))
          || (token.equals(" ")) || (token.equals("\f")))) {
        try {
          token = pTokenizer.nextToken();
          Logger2.log(sLogTag, "Examin token " + token);
        }
        catch (Exception e) {
        }
      }

      if (token.equals(">")) {
        // end of tag
        return;
      }
      else {
        // a new attribute name
        attrName = token;
        Logger2.log(sLogTag, "Found name: " + attrName);
        // A name with nothing after it ends parsing without storing the attribute.
        if (!pTokenizer.hasMoreTokens()) {
          return;
        }

        // look for "="
        while (pTokenizer.hasMoreTokens() && (!token.equals("=")
            && (!token.equals(">")))) {
          try {
            token = pTokenizer.nextToken();
          }
          catch (Exception e) {
          }
        }

        if (token.equals(">")) {
          // end of tag
          return;
        }
        else {
          // read attr value
          attrValue = readQuotedValue(pTokenizer);

          pProps.setProperty(attrName, attrValue);
        }
      }
    }
  }

  /**
   * Reads a quoted value, that is the text inbetween quotes.
   * 
   * @param pTokenizer TagTokenizer providing the token.
   * @return Text enclosed by the quotes, or <code>null</code> if the end of the tag was reached
   *         before an opening quote.
   */
  private static String readQuotedValue(TagTokenizer pTokenizer) {
    String token = "";
    String value = "";

    // look for the opening quote
    token = "";

    // A ">" before the opening quote means the tag ended, so null is returned; a ">" inside the
    // quotes is kept as part of the value.
    while (pTokenizer.hasMoreTokens() && (!token.equals("\""))) {
      try {
        token = pTokenizer.nextToken();
      }
      catch (Exception e) {
        continue;
      }

      if (token.equals(">")) {
        // this could be the end of the tag, which means we allready
        // walked too far
        return null;
      }
    }

    // read attr value up to the closing quote
    token = "";
    // Tokens are joined as they are, so whitespace tokens inside quotes are kept; an unclosed
    // quote gives everything up to the end of input.
    while (pTokenizer.hasMoreTokens() && (!token.equals("\""))) {
      try {
        token = pTokenizer.nextToken();
        if (!token.equals("\"")) {
          value = value + token;
        }
      }
      catch (Exception e) {
      }
    }
    return value;
  }
}

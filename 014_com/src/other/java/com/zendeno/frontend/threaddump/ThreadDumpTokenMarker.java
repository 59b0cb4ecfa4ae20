/*
 * Splits each line of thread dump text into tokens in one pass over its characters, using a small
 * state machine: default text, quoted string, and stack frame before and after the opening
 * parenthesis.
 */
package com.zendeno.frontend.threaddump;

import com.jidesoft.editor.KeywordMap;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import javax.swing.text.Segment;

/**
 * Token marker for thread dump text. It highlights the keywords "Thread" and "group",
 * quoted names and the stack frames that follow " at ", where the text from the
 * opening parenthesis on gets its own token.
 */
public class ThreadDumpTokenMarker extends TokenMarker {

  /**
   * An internal state, not a token type, that is kept only within one line.
   */
  private static final byte STACK_STATE = 100;
  private static final byte KEYWORD_TOKEN = 6;
  private static final byte METHOD_TOKEN = 1;
  private static final byte STRING_TOKEN = 3;
  private KeywordMap keywords = new KeywordMap(false);

  public ThreadDumpTokenMarker() {
    keywords.add("Thread", KEYWORD_TOKEN);
    keywords.add("group", KEYWORD_TOKEN);
  }
  /**
   * Walks the line and emits each finished span through addToken. Example: "    at
   * foo.Bar.run(Bar.java:10)" gives "    at" (6 chars) as METHOD_TOKEN, " foo.Bar.run" (12 chars)
   * as plain text and "(Bar.java:10)" (13 chars) as METHOD_TOKEN. For "Thread \"main\"", "Thread"
   * ends at the space and becomes a keyword, the space is plain, and "\"main\"" (6 chars, quotes
   * included) is a string.
   */
  public byte markTokensImpl(byte context, Segment line, int lineIndex) {
    char[] array = line.array;
    int i = line.offset;
    int lastKeyword = i;
    int lastOffset = i;
    int length = line.count + i;
    byte token = context;

    for(; i < length; i++) {
      int i1 = (i+1);

      char c = array[i];
      switch(token) {
      case 0:
        // The " at" test comes before the quote and keyword checks, and it needs more than three
        // characters since the last token start.
        if (i > lastOffset + 3 && c == 't' && array[i - 1] == 'a' && array[i-2] == ' ') {
          addToken(i1 - lastOffset, METHOD_TOKEN);
          lastOffset = lastKeyword = i1;
          token = STACK_STATE;
          break;
        }
        if(c == '"') {
          addToken(i - lastOffset, (byte)0);
          lastOffset = lastKeyword = i;
          token = STRING_TOKEN;
          break;
        }
        // A non-alphanumeric character ends a word; any plain text before the word is flushed
        // first so the keyword gets a token of its own.
        if(!Character.isLetterOrDigit(c)) {
          int keywordLength = i - lastKeyword;
          byte tokenType = keywords.lookup(line, lastKeyword, keywordLength);
          if(tokenType != 0) {
            if(lastKeyword != lastOffset) {
              addToken(lastKeyword - lastOffset, (byte)0);
            }
            addToken(keywordLength, tokenType);
            lastOffset = i;
          }
          lastKeyword = i+1;
        }
        // falls through: an opening parenthesis also starts the method token here
      case STACK_STATE:
        if (c == '(') {
          addToken(i - lastOffset, (byte)0);
          lastOffset = lastKeyword = i;
          token = METHOD_TOKEN;
        }
        break;
      case STRING_TOKEN:
        if (c == '"') {
          addToken(i1 - lastOffset, STRING_TOKEN);
          lastOffset = lastKeyword = i1;
          token = 0;
        }
        break;
      }
    }
    // Whatever is left after the last boundary is emitted in the current state, so an unclosed
    // string still ends as a string token.
    if (lastOffset != length) {
      addToken(length - lastOffset, token);
    }
    // Returning 0 starts every line in the default state, which agrees with
    // supportsMultilineTokens being false.
    return 0;
  }

  public boolean supportsMultilineTokens() {
    return false;
  }
}

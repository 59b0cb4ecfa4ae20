package com.welneria.framework.gui.property;

/**
 * A simple static utility method to generate summary text describing
 * some potentially long blob of text.
 */
public class TextSummary {
   private TextSummary() { }

   public static String summarize(String origText) {
      // A single line, even an empty one, is returned as is. Trailing newlines are dropped by
      // split, so "a\n" counts as one line. Text of only blank lines gives "".
      String[] lines = origText.split("\n");
      if (lines.length == 1) {
         return lines[0]; // if there's only one line of text, just return it
      }
      for (String line : lines) {
         if (line.trim().length() > 0) {
            return line + " [...]";  // else, show the first non-blank line followed by "[...]"
         }
      }
      return "";
   }
}

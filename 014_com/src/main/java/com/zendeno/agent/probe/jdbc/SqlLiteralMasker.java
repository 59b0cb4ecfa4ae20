/*
 * Replaces literal values in a SQL string with "?" in one left-to-right pass. Single-quoted
 * strings are always replaced, double-quoted ones only when lineNumbers is true, and numbers only
 * when they start right after a delimiter. maskLiterals tracks open quotes, a pending escape and
 * whether the previous character was a delimiter. At a possible number it hands off to scanNumber,
 * which reads sign, hex, decimal, exponent and suffix forms and reports where the number ends.
 * Unchanged text is copied in slices from copyStart, and the builder is created only on the first
 * replacement, so a statement with no literals comes back as the same object.
 */
package com.zendeno.agent.probe.jdbc;

/**
 * Masks literals in SQL statements with question marks.
 */
public class SqlLiteralMasker {

   /**
    * Example: "a=-5 and b='x''y' or c1=0x1F" becomes "a=? and b=? or c1=?"; the 1 in c1 stays
    * because 'c' is not a delimiter.
    */
   public static String maskLiterals(String statement, boolean lineNumbers) {
      StringBuilder builder = null;
      int length = statement.length();
      boolean singleQuoteOpen = false;
      boolean doubleQuoteOpen = false;
      boolean backslashBefore = false;
      // Starts true so that a number at the very beginning of the statement is masked.
      boolean afterDelimiter = true;
      // Index of the first character not yet copied into builder; it moves past 0 only after
      // builder exists.
      int copyStart = 0;
      for (int i = 0; i < length; i++) {
         char c = statement.charAt(i);
         // state for the next character
         boolean escapeNext = false;
         boolean delimiterNext = false;
         switch (c) {
            case '\\':
               // A backslash escapes the next character only inside quotes and only if it is not
               // itself escaped, so two backslashes in a row cancel out.
               escapeNext = (singleQuoteOpen || doubleQuoteOpen) && !backslashBefore;
               break;
            case '\'':
               if (!doubleQuoteOpen) {
                  if (!singleQuoteOpen) {
                     // first quote
                     if (builder == null) {
                        builder = new StringBuilder();
                     }
                     // Copies text up to the opening quote and emits one "?"; the quoted content
                     // and the closing quote are then skipped by moving copyStart.
                     builder.append(statement, copyStart, i);
                     builder.append('?');
                     copyStart = i + 1;
                     singleQuoteOpen = true;
                     break;
                  }
                  if (!backslashBefore) {
                     // not escaped, a doubled quote escapes the next one
                     if (i < length - 1 && statement.charAt(i + 1) == '\'') {
                        escapeNext = true;
                        break;
                     }
                     singleQuoteOpen = false;
                     // Moving copyStart past the closing quote drops it as well, so 'abc' turns
                     // into a single ?.
                     copyStart = i + 1;
                  }
               }
               break;
            case '"':
               if (!singleQuoteOpen) {
                  if (!doubleQuoteOpen) {
                     // first quote
                     if (lineNumbers) {
                        if (builder == null) {
                           builder = new StringBuilder();
                        }
                        builder.append(statement, copyStart, i);
                        builder.append('?');
                        copyStart = i + 1;
                     }
                     doubleQuoteOpen = true;
                     break;
                  }
                  if (!backslashBefore) {
                     // not escaped by backslash, a doubled quote escapes the next one
                     if (i < length - 1 && statement.charAt(i + 1) == '"') {
                        escapeNext = true;
                        break;
                     }
                     doubleQuoteOpen = false;
                     if (lineNumbers) {
                        copyStart = i + 1;
                     }
                  }
               }
               break;
            case '+':
            case '-':
            case '.':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': {
               int newIdx = -1;
               // possible start of number, check digits
               if (afterDelimiter) {
                  // Digits are examined only right after a delimiter, so digits inside identifiers
                  // such as col1, or inside quotes, are never masked.
                  newIdx = scanNumber(statement, c, i, length);
                  if (newIdx > 0) {
                     // a number was found
                     if (builder == null) {
                        builder = new StringBuilder();
                     }
                     builder.append(statement, copyStart, i);
                     builder.append('?');
                     copyStart = newIdx;
                     // Jumps past the whole number; the loop increment lands on newIdx, and
                     // afterDelimiter becomes false because delimiterNext stays unset.
                     i = newIdx - 1;
                  }
               }
               // A +, - or . that did not start a number acts as a delimiter, so "a-5" becomes
               // "a-?".
               if (newIdx <= 0 && (c == '+' || c == '-' || c == '.') && !doubleQuoteOpen && !singleQuoteOpen && !backslashBefore) {
                  delimiterNext = true;
               }
               break;
            }
            default:
               if (isSqlDelimiter(c) && !doubleQuoteOpen && !singleQuoteOpen && !backslashBefore) {
                  delimiterNext = true;
               }
               break;
         }
         afterDelimiter = delimiterNext;
         backslashBefore = escapeNext;
      }
      // copyStart stays 0 only when nothing was replaced, and equals length when the statement
      // ends in a replaced literal; otherwise the tail after the last replacement is appended.
      if (copyStart > 0 && copyStart < length) {
         builder.append(statement, copyStart, length);
      }
      return builder == null ? statement : builder.toString();
   }

   /**
    * Scans a number starting at start and returns the index after it, or -1 if there is no number.
    */
   private static int scanNumber(String statement, char firstChar, int start, int end) {
      char ch = firstChar;
      // A leading 0x or 0X is tried as hex first; a failed hex form returns -1 rather than falling
      // back to reading 0 as a decimal.
      if (ch == '0' && start < end - 1) {
         char lookahead = statement.charAt(start + 1);
         if (lookahead == 'x' || lookahead == 'X') {
            // check hex number
            start += 2;
            int hexStart = start;
            int hexEnd = skipHexOrDigits(statement, start, end);
            if (hexEnd == hexStart) {
               // no digits
               return -1;
            }
            // The hex digits must run to the end or be followed by a delimiter, so 0x1G is
            // rejected.
            if (hexEnd != end && !isSqlDelimiter(statement.charAt(hexEnd))) {
               // not a hex number
               return -1;
            }
            return hexEnd;
         }
      }
      // A sign needs a number right after it; "+" at the end or "- 5" yields -1.
      if (ch == '+' || ch == '-') {
         // sign
         if (++start == end) {
            return -1;
         }
         ch = statement.charAt(start);
      }
      // With a leading dot, as in .5, no second decimal point is accepted.
      boolean leadingDot = ch == '.';
      if (leadingDot) {
         start++;
      }
      // first check digits
      int intStart = start;
      start = skipDigits(statement, start, end);
      if (start == intStart) {
         // no int digits
         return -1;
      }
      if (start == end) {
         return start;
      }
      ch = statement.charAt(start);
      // A trailing point counts, so "1." scans to the end; for 3.14 the second skipDigits stops
      // after the 4.
      if (!leadingDot && ch == '.') {
         // decimal point
         // check more digits or last digit
         start = skipDigits(statement, start + 1, end);
         if (start == end) {
            return start;
         }
         ch = statement.charAt(start);
      }
      // The exponent branch needs at least one character after the e; "1e" at the end then fails
      // the final delimiter test, and "1e+" fails for lack of exponent digits.
      if ((ch == 'e' || ch == 'E') && start < end - 1) {
         // check exponent
         start++;
         ch = statement.charAt(start);
         if (ch == '+' || ch == '-') {
            start++;
         }
         intStart = start;
         start = skipDigits(statement, start, end);
         if (start == intStart) {
            // no exponent digits
            return -1;
         }
         if (start == end) {
            return start;
         }
         ch = statement.charAt(start);
      }
      // One f, F, d or D suffix is allowed, as in 2.5f.
      if (ch == 'f' || ch == 'F'
            || ch == 'd' || ch == 'D') {
         // qualifier
         start++;
      }
      // Trace for "3.14e-2f)": digits up to the point, fraction up to e, sign and exponent 2,
      // suffix f, then ')' is a delimiter, so the index of ')' is returned; "12abc" gives -1.
      if (start == end || isSqlDelimiter(statement.charAt(start))) {
         // found a number
         return start;
      }
      return -1;
   }

   private static int skipDigits(String statement, int start, int end) {
      int i = start;
      for (; i < end; i++) {
         char c = statement.charAt(i);
         if (c < '0' || c > '9') {
            return i;
         }
      }
      return i;
   }

   private static int skipHexOrDigits(String statement, int start, int end) {
      int i = start;
      for (; i < end; i++) {
         char c = statement.charAt(i);
         // Decimal digits are tested here, so isHexDigit only has to cover the letters A to F in
         // either case.
         if ((c < '0' || c > '9') && !isHexDigit(c)) {
            return i;
         }
      }
      return i;
   }

   private static boolean isHexDigit(char c) {
      return (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
   }

   /**
    * '.' is not listed; maskLiterals handles +, - and . itself when they do not start a number.
    */
   private static boolean isSqlDelimiter(char c) {
      switch (c) {
         case ' ':
         case '\n':
         case '(':
         case ')':
         case '*':
         case '/':
         case '<':
         case '=':
         case '>':
         case '+':
         case '-':
         case '%':
         case '&':
         case '|':
         case ',':
         case ';':
         case '?':
         case ':':
            return true;
         default:
            return false;
      }
   }
}

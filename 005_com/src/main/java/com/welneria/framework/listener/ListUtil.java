/*
 * Static string helpers for identifiers, version comparison, word capitalization, list joining,
 * case-insensitive search, padding, truncation, file-name sanitizing and escaping of newlines and
 * tabs. The methods keep no state of their own; the two capitalization methods also read LocaleKey
 * flags and return their input unchanged when those flags are off. Version checks come in two
 * styles: one tokenizes on dots and treats missing fields as 0, the other strips a suffix and
 * compares integer parts built by parseVersionParts.
 */
package com.welneria.framework.listener;

import com.welneria.framework.localization.LocaleKey;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ListUtil extends TextUtils {
   private static final String illegalFileChars = ":*?\"<>|/\\";

   /**
    * Drops every character that is not a letter, digit or underscore, then prefixes an underscore
    * if the result starts with "xml" in any case or with a digit; "9 lives" becomes "9lives" and
    * then "_9lives".
    */
   public static String toIdentifier(String name) {
      String id = name.replaceAll("[^a-zA-Z0-9_]", "").replaceAll(" ", "_");
      if (id.matches("(?i)^xml.*")) {
         id = "_" + id;
      }

      if (id.matches("^[0-9].*")) {
         id = "_" + id;
      }

      return id;
   }

   private ListUtil() {
   }

   /**
    * If either version starts with '@' no comparison is made and true is returned. A trailing
    * "pre" is cut off, so "2.1pre" reads as "2.1". Fields are compared pairwise with a missing
    * field counted as 0, the first unequal pair decides, and a non-integer field returns false.
    */
   public static boolean isVersionAtLeast(String minVersion, String installedVersion) {
      if (!minVersion.startsWith("@") && !installedVersion.startsWith("@")) {
         if (minVersion.endsWith("pre")) {
            minVersion = minVersion.substring(0, minVersion.length() - 3);
         }

         if (installedVersion.endsWith("pre")) {
            installedVersion = installedVersion.substring(0, installedVersion.length() - 3);
         }

         StringTokenizer minTokenizer = new StringTokenizer(minVersion, ".", true);
         StringTokenizer instTokenizer = new StringTokenizer(installedVersion, ".", true);

         while(minTokenizer.hasMoreTokens() || instTokenizer.hasMoreTokens()) {
            try {
               int minValue = minTokenizer.hasMoreTokens() ? Integer.parseInt(minTokenizer.nextToken()) : 0;
               int instValue = instTokenizer.hasMoreTokens() ? Integer.parseInt(instTokenizer.nextToken()) : 0;
               if (instValue > minValue) {
                  return false;
               }

               if (instValue < minValue) {
                  return true;
               }

               // skip the "." delimiter tokens
               if (minTokenizer.hasMoreTokens()) {
                  minTokenizer.nextToken();
               }

               if (instTokenizer.hasMoreTokens()) {
                  instTokenizer.nextToken();
               }
            } catch (NumberFormatException e) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * The second argument is found with indexOf as plain text, not as a pattern, and matches are
    * replaced left to right without overlap: replaceAll2("a.b.c", ".", "-") gives "a-b-c".
    */
   public static String replaceAll2(String source, String regex, String replacement) {
      if (!source.contains(regex)) {
         return source;
      } else {
         int start = 0;
         StringBuilder sb = new StringBuilder();

         int end;
         for(; (end = source.indexOf(regex, start)) >= 0; start = end + regex.length()) {
            sb.append(source, start, end);
            sb.append(replacement);
         }

         sb.append(source.substring(start));
         return sb.toString();
      }
   }

   /**
    * Splits on spaces, upper-cases each word's first character and rejoins with single spaces, so
    * runs of spaces collapse: "hello  world" becomes "Hello World".
    */
   public static String capitalizeWords(String value) {
      if (value == null) {
         return null;
      } else if (LocaleKey.capitalizeKey().isEnabled()) {
         StringTokenizer st = new StringTokenizer(value, " ");
         StringBuilder sb = new StringBuilder();

         while(st.hasMoreTokens()) {
            String token = st.nextToken();
            sb.append(Character.toUpperCase(token.charAt(0)));
            sb.append(token.substring(1));
            if (st.hasMoreTokens()) {
               sb.append(' ');
            }
         }

         return sb.toString();
      } else {
         return value;
      }
   }

   /**
    * Same splitting as capitalizeWords, with each word passed through the inherited decapitalize.
    */
   public static String decapitalizeWords(String value) {
      if (value == null) {
         return null;
      } else if (LocaleKey.decapitalizeKey().isEnabled()) {
         StringTokenizer st = new StringTokenizer(value, " ");
         StringBuilder sb = new StringBuilder();

         while(st.hasMoreTokens()) {
            String token = st.nextToken();
            sb.append(decapitalize(token));
            if (st.hasMoreTokens()) {
               sb.append(' ');
            }
         }

         return sb.toString();
      } else {
         return value;
      }
   }

   /**
    * Null elements are skipped and a separator goes in only once output exists, so ["a", null,
    * "b"] with "," gives "a,b".
    */
   public static String join(List<?> list, String separator) {
      if (list.isEmpty()) {
         return "";
      } else {
         Iterator<?> iter = list.iterator();
         StringBuilder builder = new StringBuilder();

         while(iter.hasNext()) {
            Object o = iter.next();
            if (o != null) {
               if (builder.length() > 0) {
                  builder.append(separator);
               }

               builder.append(o);
            }
         }

         return builder.toString();
      }
   }

   public static String quoteAndJoin(String[] strings) {
      return strings == null ? "" : quoteAndJoin(Arrays.asList(strings));
   }

   /**
    * Every string gets quotes and a trailing space, and strip removes the last space: ["a", "b c"]
    * gives the text "a" "b c". An empty list gives an empty string.
    */
   public static String quoteAndJoin(List<String> strings) {
      StringBuilder sb = new StringBuilder();
      Iterator<String> iterator = strings.iterator();

      while(iterator.hasNext()) {
         String s = iterator.next();
         sb.append('"');
         sb.append(s);
         sb.append('"');
         sb.append(' ');
      }

      return sb.toString().strip();
   }

   /**
    * Lower-cases the leading run of capitals but keeps the last capital before a lower-case
    * letter: "URLParser" becomes "urlParser" and "ABC" becomes "abc". Once a character is kept,
    * later capitals stay as they are.
    */
   public static String toLowerLeadingCaps(String str) {
      StringBuilder builder = new StringBuilder();
      boolean seenLowercase = false;
      int length = str.length();

      for(int i = 0; i < length; ++i) {
         char ch = str.charAt(i);
         if (Character.isUpperCase(ch) && (i == 0 || i == length - 1 && !seenLowercase || i < length - 1 && !seenLowercase && !Character.isLowerCase(str.charAt(i + 1)))) {
            builder.append(Character.toLowerCase(ch));
         } else {
            seenLowercase = true;
            builder.append(ch);
         }
      }

      return builder.toString();
   }

   public static int countChar(char c, String s) {
      int count = 0;

      int i;
      // Each search restarts one past the previous hit and the update clause does the counting;
      // "banana" with 'a' hits 1, 3 and 5, giving 3.
      for(i = -1; (i = s.indexOf(c, i + 1)) > -1; ++count) {
      }

      return count;
   }

   /**
    * Only parts both versions have are compared, so "1.2" satisfies minimum "1.2.5". "2.0_beta"
    * against "1.9" compares [2, 0] with [1, 9] and returns true at the first part.
    */
   public static boolean isNumericVersionAtLeast(String version, String minVersion) {
      List minParts = parseVersionParts(minVersion);
      List parts = parseVersionParts(version);

      try {
         for(int i = 0; i < Math.min(minParts.size(), parts.size()); ++i) {
            int minPart = (Integer)minParts.get(i);
            int part = (Integer)parts.get(i);
            if (part < minPart) {
               return false;
            }

            if (part > minPart) {
               return true;
            }
         }

         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   /**
    * An empty or non-numeric piece makes Integer.parseInt throw NumberFormatException.
    */
   private static List<Integer> parseVersionParts(String version) throws NumberFormatException {
      version = stripVersionSuffix(version);
      String[] split = version.split("\\.");
      List parts = new ArrayList();
      String[] tokens = split;
      int count = split.length;

      for(int i = 0; i < count; ++i) {
         String s = tokens[i];
         parts.add(Integer.parseInt(s));
      }

      return parts;
   }

   // cuts off anything after a '_' or '-'
   private static String stripVersionSuffix(String version) {
      // The > 0 test keeps a separator at index 0; "1.4.2_10" becomes "1.4.2".
      if (version.indexOf(95) > 0) {
         version = version.substring(0, version.indexOf(95));
      }

      if (version.indexOf(45) > 0) {
         version = version.substring(0, version.indexOf(45));
      }

      return version;
   }

   public static boolean isVersionAtLeastIgnoringBlank(String minVersion, String version) {
      minVersion = minVersion.trim();
      version = version.trim();
      // A blank minimum or blank version counts as satisfied.
      if (minVersion.length() != 0 && version.length() != 0) {
         return isNumericVersionAtLeast(version, minVersion);
      } else {
         return true;
      }
   }

   public static int indexOfIgnoreCase(String value, String subPart, int offset) {
      for(int i = offset; i < value.length(); ++i) {
         if (regionMatchesIgnoreCase(value, subPart, i)) {
            return i;
         }
      }

      return -1;
   }

   public static int indexOfIgnoreCase(String value, String subPart) {
      return indexOfIgnoreCase(value, subPart, 0);
   }

   /**
    * Compares char by char after Character.toUpperCase, so no locale rules apply. A negative
    * offset or a region running past the end returns false, which also lets indexOfIgnoreCase scan
    * every offset without index errors.
    */
   public static boolean regionMatchesIgnoreCase(String value, String subPart, int offset) {
      if (offset >= 0 && offset + subPart.length() <= value.length()) {
         for(int i = 0; i < subPart.length(); ++i) {
            char chA = value.charAt(offset + i);
            char chB = subPart.charAt(i);
            if (Character.toUpperCase(chA) != Character.toUpperCase(chB)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public static boolean startsWithIgnoreCase(String value, String prefix) {
      return regionMatchesIgnoreCase(value, prefix, 0);
   }

   public static String withArticle(String word) {
      return articleFor(word) + " " + word;
   }

   public static String articleFor(String word) {
      char first = word.toLowerCase().charAt(0);
      // A first letter that is a vowel or 'h' gives "an"; an empty word throws from charAt.
      return "a" + (first != 'a' && first != 'e' && first != 'i' && first != 'o' && first != 'u' && first != 'h' ? "" : "n");
   }

   public static boolean stringsEqual(String a, String b) {
      // Two nulls are equal; a null never equals a non-null value. objectsEqual applies the same
      // rule to any type.
      return a != null && b != null ? a.equals(b) : a == null && b == null;
   }

   public static String stackTraceToString(Throwable exc) {
      StringWriter sw = new StringWriter();
      exc.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   /**
    * Pads on the left to maxLen and cuts longer input to its first maxLen characters: ("42", '0',
    * 5) gives "00042", ("123456", '0', 4) gives "1234".
    */
   public static String padLeft(String s, char c, int maxLen) {
      StringBuilder sb = new StringBuilder(maxLen);
      sb.append(String.valueOf(c).repeat(Math.max(0, maxLen - s.length())));
      sb.append(s, 0, Math.min(maxLen, s.length()));
      return sb.toString();
   }

   public static boolean objectsEqual(Object a, Object b) {
      if (a == null && b == null) {
         return true;
      } else {
         return a != null && b != null ? a.equals(b) : false;
      }
   }

   public static String truncate(String value, int maxLen) {
      // The result is exactly maxLen long: "abcdefgh" with 6 gives "abc...". maxLen must be at
      // least 3 for any string that needs cutting.
      return value.length() > maxLen ? value.substring(0, maxLen - 3) + "..." : value;
   }

   /**
    * Null or empty input gives "", and text that fits is returned unchanged. If the ellipsis alone
    * exceeds maxWidth, only the ellipsis is returned.
    */
   public static String truncateToWidth(String value, int maxWidth, FontMetrics fontMetrics) {
      if (value != null && !value.equals("")) {
         if (fontMetrics.stringWidth(value) > maxWidth) {
            String ellipsis = "...";
            int ellipsisWidth = fontMetrics.stringWidth(ellipsis);
            int targetMaxWidth = maxWidth - ellipsisWidth;
            if (targetMaxWidth <= 0) {
               return ellipsis;
            } else {
               int totalWidth = 0;

               int index;
               // The loop stops at the first character that overflows, so substring excludes it
               // and the kept characters' summed widths stay within targetMaxWidth.
               for(index = 0; index < value.length(); ++index) {
                  char ch = value.charAt(index);
                  totalWidth += fontMetrics.charWidth(ch);
                  if (totalWidth > targetMaxWidth) {
                     break;
                  }
               }

               return value.substring(0, index) + ellipsis;
            }
         } else {
            return value;
         }
      } else {
         return "";
      }
   }

   public static String formatSignificant(double d, int n) {
      // BigDecimal keeps the exact value of d, %G rounds to n significant digits, and Locale.US
      // fixes the decimal point: (0.012345, 2) gives "0.012".
      return String.format(Locale.US, "%." + n + "G", new BigDecimal(d));
   }

   public static String sanitizeFileName(String s, boolean replaceDots, boolean replaceSpaces) {
      // Each character of illegalFileChars becomes '_', then dots and spaces optionally do too:
      // "a:b.txt" with replaceDots gives "a_b_txt".
      for(int i = 0; i < ":*?\"<>|/\\".length(); ++i) {
         s = s.replace(":*?\"<>|/\\".charAt(i), '_');
      }

      if (replaceDots) {
         s = s.replace('.', '_');
      }

      if (replaceSpaces) {
         s = s.replace(' ', '_');
      }

      return s;
   }

   public static String reverse2(String value) {
      return (new StringBuilder(value)).reverse().toString();
   }

   public static String escapeControlChars(String string) {
      // A newline or tab already preceded by a backslash is left alone; unescapeControlChars turns
      // every backslash-n and backslash-t back into real characters.
      string = string.replaceAll("(?<!\\\\)\n", "\\\\n");
      string = string.replaceAll("(?<!\\\\)\t", "\\\\t");
      return string;
   }

   public static String unescapeControlChars(String string) {
      string = string.replaceAll("\\\\n", "\n");
      string = string.replaceAll("\\\\t", "\t");
      return string;
   }

   public static String toCamelCase(String name) {
      StringBuilder sb = new StringBuilder(name);

      // Deleting the underscore shifts the next character to index i, which is then upper-cased:
      // "foo_bar_baz" becomes "fooBarBaz".
      for(int i = 0; i < sb.length(); ++i) {
         if (sb.charAt(i) == '_') {
            sb.deleteCharAt(i);
            sb.replace(i, i + 1, String.valueOf(Character.toUpperCase(sb.charAt(i))));
         }
      }

      return sb.toString();
   }
}

/*
 * Checks the shape of a trimmed license key and derives a status for it. The status is a
 * LicenseValidator RESULT_ code, or for keys starting with E or T, the whole days left until the
 * expiry date embedded in the key. isWellFormed also fills productName (everything up to and
 * including the last dash) and keyBody (the rest). getKeyCode and getFeatureList split keyBody at
 * its first '#'. Keys starting with S, A or L need 2 or 3 dashes; keys starting with E or T need 4
 * or 5.
 */
package com.welneria.framework.license;

import java.util.Calendar;
import java.util.Date;

public class LicenseKeyParser {
   
   private String rawKey;
   private String productName = "";
   private String keyBody = "";
   private static final char SEPARATOR = '-';
   private int status;

   public LicenseKeyParser(String key) {
      rawKey = key == null ? null : key.trim();
      if (!isWellFormed()) {
         status = LicenseValidator.RESULT_MALFORMED;
      }
      else {
         switch (rawKey.charAt(0)) {
            case 'S':
            case 'A':
            case 'L':
               status = LicenseValidator.RESULT_VALID;
               break;
            case 'E':
            case 'T':
               status = daysUntilExpiry(key);
               break;
            default:
               status = LicenseValidator.RESULT_MALFORMED;
               break;
         }
      }
   }

   /**
    * Returns RESULT_MALFORMED for a wrong dash count and RESULT_EXPIRED once now is past the
    * expiry instant. Otherwise it returns the full days remaining.
    */
   protected int daysUntilExpiry(String key) {
      int n = LicenseValidator.countDashes(key);
      if (n < 4 || n > 5) return LicenseValidator.RESULT_MALFORMED;
      
      Date expiry = parseExpiryDate(key, n);
      
      Date today = new Date();
      if (today.compareTo(expiry) > 0) return LicenseValidator.RESULT_EXPIRED;
      
      // Integer division truncates, and the expiry time is built at midnight. For example, at
      // 10:00 the day before expiry about 14 hours remain, so this returns 0.
      return (int) ((expiry.getTime() - today.getTime()) / (24 * 3600 * 1000));
   }

   /**
    * The date is the segment after the second dash, or after the third when the key has five
    * dashes, written year.month.day and ended by a dash. For example, "T-P-2030.6.15-A-B" gives
    * 2030, 6 and 15.
    */
   private static Date parseExpiryDate(String key, int dashes) {
      int a = key.indexOf('-') + 1;
      if (dashes > 4) {
         a = key.indexOf('-', a) + 1;
      }
      
      a = key.indexOf('-', a) + 1;
      int b = key.indexOf('.', a);
      int year = Integer.parseInt(key.substring(a, b));
      
      a = b + 1;
      b = key.indexOf('.', a);
      int month = Integer.parseInt(key.substring(a, b));
      
      a = b + 1;
      b = key.indexOf('-', a);
      int day = Integer.parseInt(key.substring(a, b));
      
      Calendar cal = Calendar.getInstance();
      // Calendar months count from zero, so month 6 is stored as 5 (June).
      cal.set(year, month - 1, day, 0, 0);
      return cal.getTime();
   }

   public String getProductName() {
      return productName;
   }
   
   public String getKeyBody() {
      return keyBody;
   }
   
   public String getRawKey() {
      return rawKey;
   }
   
   public String offsetBody() {
      // Adds 2 to each byte of keyBody, encoded in the platform default charset, then decodes the
      // result back to a String. Bytes near 127 wrap to negative values.
      byte[] array = keyBody.getBytes();
      for (int i = 0; i < array.length; i++)
         array[i] += 2;
      
      return new String(array);
   }

   private boolean isWellFormed() {
      // The shortest accepted start is a letter, a dash and one more character, such as "S-x".
      if (rawKey == null || rawKey.length() < 3 || rawKey.charAt(1) != SEPARATOR)
         return false;
      
      switch (rawKey.charAt(0)) {
         case 'S':
         case 'A':
         case 'L':
            return isStandardFormat();
         case 'E':
         case 'T':
            return isTemporaryFormat();
         default:
            return false;
      }
   }
   
   /**
    * Accepts exactly minSeps or minSeps + 1 dashes. For "S-ABC-XYZ" (2 dashes), a is 6, so
    * productName is "S-ABC-" and keyBody is "XYZ".
    */
   private boolean parseFields(int minSeps) {
      int n = LicenseValidator.countDashes(rawKey);
      if (n < minSeps || n > minSeps + 1) return false;
      
      // the body starts after the last separator
      int a = skipSegments(rawKey, 0, n);
      
      // skipSegments returns -1 when a dash is the last character, so a key ending in a dash is
      // rejected here.
      if (a == -1 || skipSegments(rawKey, a, 1) > -1)
         return false;
      
      productName = rawKey.substring(0, a);
      keyBody = rawKey.substring(a);
      
      return true;
   }
   
   private boolean isTemporaryFormat() {
      return parseFields(4);
   }
   
   private boolean isStandardFormat() {
      return parseFields(2);
   }
   
   public int getStatus() {
      return status;
   }

   /**
    * Returns the text before the first '#', or the whole body when there is none.
    */
   public String getKeyCode() {
      int p = keyBody.indexOf('#');
      if (p > -1)
         return keyBody.substring(0, p);
      
      return keyBody;
   }

   /**
    * Returns the text after the first '#', or null when the body has no '#'.
    */
   public String getFeatureList() {
      int p = keyBody.indexOf('#');
      if (p > -1)
         return keyBody.substring(p + 1);
      
      return null;
   }

   /**
    * Returns the index just after the n-th dash at or after a. It returns -1 if there are fewer
    * than n dashes or if one of them is the last character.
    */
   private static int skipSegments(String key, int a, int n) {
      int p = a;
      for (int i = 0; i < n; i++) {
         p = key.indexOf(SEPARATOR, p);
         if (p == -1)
            return -1;
         if (key.length() <= ++p)
            return -1;
      }
      
      return p;
   }
}

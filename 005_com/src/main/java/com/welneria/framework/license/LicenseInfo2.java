/*
 * Parses a license key string into a prefix and a body, and derives a status code from its first
 * letter. The constructor trims the key and checks its dash-separated layout for that letter.
 * status is -3 when the layout or letter is not accepted, and -1 for A, L, S and W. For E and T it
 * is -2 once the embedded date has passed, otherwise the whole days left. prefix and body stay
 * empty unless the layout check succeeds.
 */
package com.welneria.framework.license;

import java.util.Calendar;
import java.util.Date;

public class LicenseInfo2 {
   private String rawKey;
   private String prefix = "";
   private String body = "";
   private static final char SEPARATOR = '-';
   private int status;

   public LicenseInfo2(String rawKey) {
      this.rawKey = rawKey == null ? null : rawKey.trim();
      boolean valid = this.hasValidFormat();
      if (!valid) {
         this.status = -3;
      } else if (rawKey != null) {
         switch (rawKey.charAt(0)) {
            case 'A':
            case 'L':
            case 'S':
            case 'W':
               this.status = -1;
               return;
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'U':
            case 'V':
            default:
               this.status = -3;
               break;
            case 'E':
            case 'T':
               this.status = this.calculateDaysLeft(rawKey);
         }
      }
   }

   /**
    * Only keys with four or five dashes carry a date; any other count gives -3. Days are
    * truncated, so 36 hours to expiry gives 1, and the expiry instant itself gives 0.
    */
   protected int calculateDaysLeft(String rawKey) {
      int separatorCount = LicenseServerClient.countDashes(rawKey);
      if (separatorCount >= 4 && separatorCount <= 5) {
         Date expiryDate = parseExpiryDate(rawKey, separatorCount);
         Date now = new Date();
         if (now.compareTo(expiryDate) > 0) {
            return -2;
         } else {
            long diff = expiryDate.getTime() - now.getTime();
            return (int)(diff / 86400000L);
         }
      } else {
         return -3;
      }
   }

   /**
    * The date sits in the third dash-separated segment, or the fourth when there are five dashes,
    * written as year.month.day. E.g. "E-ab-2030.6.1-cd-XYZ" has four dashes, so parsing starts
    * after "E-ab-" and yields 2030, 6 and 1, which is 1 June 2030 at midnight in the default time
    * zone.
    */
   private static Date parseExpiryDate(String rawKey, int separatorCount) {
      int versionStart = rawKey.indexOf(45) + 1;
      if (separatorCount > 4) {
         versionStart = rawKey.indexOf(45, versionStart) + 1;
      }

      int yearStart = rawKey.indexOf(45, versionStart) + 1;
      int yearEnd = rawKey.indexOf(46, yearStart);
      int expiryYear = Integer.parseInt(rawKey.substring(yearStart, yearEnd));
      int monthStart = yearEnd + 1;
      int monthEnd = rawKey.indexOf(46, monthStart);
      int expiryMonth = Integer.parseInt(rawKey.substring(monthStart, monthEnd));
      int dayStart = monthEnd + 1;
      int dayEnd = rawKey.indexOf(45, dayStart);
      int expiryDay = Integer.parseInt(rawKey.substring(dayStart, dayEnd));
      Calendar cal = Calendar.getInstance();
      // Calendar months start at 0, hence the minus one. Seconds and milliseconds keep the
      // current-time values that getInstance filled in.
      cal.set(expiryYear, expiryMonth - 1, expiryDay, 0, 0);
      Date expiryDate = cal.getTime();
      return expiryDate;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getBody() {
      return this.body;
   }

   public String getRawKey() {
      return this.rawKey;
   }

   /**
    * Adds 2 to every byte of the body in the platform charset, so e.g. "AB" becomes "CD".
    */
   public String shiftedBody() {
      byte[] shiftedBytes = this.body.getBytes();

      for (int i = 0; i < shiftedBytes.length; i++) {
         shiftedBytes[i] = (byte)(shiftedBytes[i] + 2);
      }

      return new String(shiftedBytes);
   }

   private boolean hasValidFormat() {
      // Requires at least three characters with a dash in second place. After that, A, L and S
      // need two or three dashes, W needs three or four, and E and T need four or five.
      if (this.rawKey != null && this.rawKey.length() >= 3 && this.rawKey.charAt(1) == '-') {
         switch (this.rawKey.charAt(0)) {
            case 'A':
            case 'L':
            case 'S':
               return this.validateAutoFormat();
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'U':
            case 'V':
            default:
               return false;
            case 'E':
            case 'T':
               return this.validateEvalFormat();
            case 'W':
               return this.validateWeekFormat();
         }
      } else {
         return false;
      }
   }

   /**
    * Accepts exactly segments or segments + 1 dashes, and the body, everything after the last
    * dash, must be non-empty. E.g. "A-x-BODY" has two dashes, giving prefix "A-x-" and body
    * "BODY".
    */
   private boolean validateSegments(int segments) {
      int svnDashCount = LicenseServerClient.countDashes(this.rawKey);
      if (svnDashCount >= segments && svnDashCount <= segments + 1) {
         int bodyPos = findSegmentEnd(this.rawKey, 0, svnDashCount);
         if (bodyPos != -1 && findSegmentEnd(this.rawKey, bodyPos, 1) <= -1) {
            this.prefix = this.rawKey.substring(0, bodyPos);
            this.body = this.rawKey.substring(bodyPos);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean validateEvalFormat() {
      return this.validateSegments(4);
   }

   private boolean validateAutoFormat() {
      return this.validateSegments(2);
   }

   private boolean validateWeekFormat() {
      return this.validateSegments(3);
   }

   public int getStatus() {
      return this.status;
   }

   /**
    * Returns the body before its first '#', or the whole body when it has none; "XYZ#p1" gives
    * "XYZ".
    */
   public String getBaseKey() {
      int extrasStart = this.body.indexOf(35);
      return extrasStart > -1 ? this.body.substring(0, extrasStart) : this.body;
   }

   /**
    * Returns the text after the first '#', or null when the body has none; "XYZ#p1" gives "p1".
    */
   public String getExtras() {
      int extrasStart = this.body.indexOf(35);
      return extrasStart > -1 ? this.body.substring(extrasStart + 1) : null;
   }

   /**
    * Steps over segmentCount dashes from startPos and returns the index just past the last one.
    * Returns -1 if a dash is missing or if a dash ends the string.
    */
   private static int findSegmentEnd(String keySt, int startPos, int segmentCount) {
      int pos = startPos;

      for (int i = 0; i < segmentCount; i++) {
         pos = keySt.indexOf(45, pos);
         if (pos == -1) {
            return -1;
         }

         if (keySt.length() <= ++pos) {
            return -1;
         }
      }

      return pos;
   }
}

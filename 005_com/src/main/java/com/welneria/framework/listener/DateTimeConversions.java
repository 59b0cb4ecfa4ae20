/*
 * Converts between legacy Date, epoch milliseconds and java.time local dates and times. Local
 * values are always read in the JVM's default time zone, so results shift if that zone changes
 * between calls.
 */
package com.welneria.framework.listener;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class DateTimeConversions {

    private DateTimeConversions() {
    }

    public static LocalDate toLocalDate2(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate ld) {
        // A LocalDate becomes midnight of that day in the default zone, then goes through the
        // LocalDateTime conversion.
        return toDate(ld.atStartOfDay());
    }

    public static Date toDate(LocalDateTime ldt) {
        ZonedDateTime z = ldt.atZone(ZoneId.systemDefault());
        Instant i = z.toInstant();
        return Date.from(i);
    }

    public static LocalDateTime toLocalDateTime(Date v) {
        return toLocalDateTime(v.getTime());
    }

    public static LocalDateTime toLocalDateTime(long v) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(v), ZoneId.systemDefault());
    }

    public static long toEpochMillis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}

/*
 * Wraps a snapshot file together with the modification time read once at construction, and formats
 * that time for display. Two instances are equal when their files are equal, so the modification
 * time and the cached text play no part in equality or hashing.
 */
package com.zendeno.frontend.comparison;

import java.io.File;
import java.util.Calendar;

public class SnapshotFile {
    private File file;
    private long lastModified;
    private String cachedTime;
    
    public SnapshotFile(File file) {
        this.file = file;
        // Read only here, so later changes to the file on disk do not show in getLastModified or
        // getFormattedTime.
        this.lastModified = this.file.lastModified();
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }


    /**
     * Equality and hashCode both rest only on the file, which keeps them consistent when instances
     * are stored in hashed collections.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            SnapshotFile that = (SnapshotFile) obj;
            return this.file.equals(that.file);
        }
    }


    public int hashCode() {
        return file.hashCode();
    }


    public String toString() {
        return file.getName();
    }

    /**
     * Builds "yyyy-MM-dd HH:mm:ss" in the default time zone on the first call and returns the
     * cached string after that. For example, a time falling on 5 March 2021, 09:07:03 local time
     * gives "2021-03-05 09:07:03".
     */
    public String getFormattedTime() {
        if (cachedTime == null) {
            StringBuffer buff = new StringBuffer();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.lastModified);
            buff.append(calendar.get(Calendar.YEAR));
            buff.append("-");
            // Calendar.MONTH is zero-based, so one is added to turn January from 0 into 1.
            buff.append(padTwoDigits(calendar.get(Calendar.MONTH) + 1));
            buff.append("-");
            buff.append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
            buff.append(" ");
            buff.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
            buff.append(":");
            buff.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
            buff.append(":");
            buff.append(padTwoDigits(calendar.get(Calendar.SECOND)));
            cachedTime = buff.toString();
        }
        return cachedTime;
    }
    

    /**
     * Prefixes a zero only when the value has a single character, so 7 becomes "07" and 12 stays
     * "12".
     */
    private String padTwoDigits(int val) {
        String str = String.valueOf(val);
        if (str.length() == 1) {
            return "0" + str;
        } else {
            return str;
        }
    }
}

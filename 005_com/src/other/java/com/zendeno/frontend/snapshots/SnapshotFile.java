/*
 * Wraps a snapshot file and records its modification time once, at construction. Equality and
 * hashing use only the File, so two wrappers of the same path are equal. getTimestampString
 * formats the recorded time as year-month-day hour:minute:second and caches the result. getInfo
 * detects the agent type from the file on every call.
 */
package com.zendeno.frontend.snapshots;

import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.d.display.ValueFormatter;

import java.io.File;
import java.util.Calendar;

public class SnapshotFile {
    
    private File file;
    private long lastModified;
    private String cachedTimestamp;
    
    public SnapshotFile(File file) {
        this.file = file;
        // Read only once, so later changes to the file on disk are not seen here.
        this.lastModified =  this.file.lastModified();
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        return file.equals(((SnapshotFile) obj).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getName();
    }

    public String getTimestampString() {
        if (cachedTimestamp == null) {
            StringBuilder sb = new StringBuilder();
            Calendar cal = Calendar.getInstance();
            // The recorded time first goes through ValueFormatter.toPreviousPeriod and is only
            // then split into calendar fields in the default time zone.
            cal.setTimeInMillis(ValueFormatter.toPreviousPeriod(lastModified));
            sb.append(cal.get(Calendar.YEAR));
            sb.append("-");
            // Calendar months start at 0, hence the +1: January becomes 01.
            sb.append(padTwoDigits(cal.get(Calendar.MONTH) + 1));
            sb.append("-");
            sb.append(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
            sb.append(" ");
            sb.append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)));
            sb.append(":");
            sb.append(padTwoDigits(cal.get(Calendar.MINUTE)));
            sb.append(":");
            sb.append(padTwoDigits(cal.get(Calendar.SECOND)));
            cachedTimestamp = sb.toString();
        }

        return cachedTimestamp;
    }

    private String padTwoDigits(int i) {
        // Pads single digits only: 7 gives 07, and 12 stays 12.
        String s = String.valueOf(i);
        return s.length() == 1 ? "0" + s : s;
    }

    public AgentType getInfo() {
        return AgentType.detect(file);
    }

}

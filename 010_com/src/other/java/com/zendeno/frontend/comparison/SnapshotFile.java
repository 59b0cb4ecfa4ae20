/*
 * Wraps a snapshot file on disk together with its optionally loaded data, and records the file's
 * modification time once, at construction. Equality compares both the file and the data, but the
 * hash uses only the file, so two wrappers of one file that hold different data share a hash
 * bucket yet are unequal. The display date is built lazily from the recorded time and cached.
 * Metadata, by contrast, is read from the file again on every request.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.data.SnapshotMetadata;
import com.zendeno.core.model.SnapshotData;
import com.zendeno.frontend.export.NumberFormatter;

import java.io.File;
import java.util.Calendar;
import java.util.Objects;

public class SnapshotFile {
    
    private File file;
    
    private SnapshotData data;
    
    private String formattedDate;
    
    private long lastModified;
    
    public SnapshotFile(File file) {
        this(file, null);
    }

    /**
     * data may be null, and the one-argument constructor passes null. lastModified is read only
     * here, so later changes on disk are not seen; a missing file gives 0, as File.lastModified
     * defines.
     */
    public SnapshotFile(File file, SnapshotData data) {
        this.file = file;
        this.data = data;
        this.lastModified = this.file.lastModified();
    }
    
    public File getFile() {
        return file;
    }
    
    public SnapshotData getData() {
        return data;
    }
    
    public void setData(SnapshotData data) {
        this.data = data;
    }
    
    public long getLastModified() {
        return lastModified;
    }
    
    @Override
    public boolean equals(Object object) {
        if( this == object ) {
            return true;
        }
        // Objects.equals treats two null data values as equal, so two wrappers of the same file
        // with no loaded data compare equal.
        if( object instanceof SnapshotFile casted ) {
            return file.equals(casted.file) && Objects.equals(data, casted.data);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hashing only the file stays consistent with equals, because objects that are equal
        // always have equal files.
        return file.hashCode();
    }
    
    @Override
    public String toString() {
        return file.getName();
    }
    
    /**
     * Built on the first call and cached. lastModified has no setter, so the cache cannot go
     * stale. The time is first adjusted by NumberFormatter.toDisplayTime and then read in the
     * default Calendar. The result has the form YYYY-MM-DD HH:MM:SS; Calendar months are
     * zero-based, so index 2 is written as "03".
     */
    public String getFormattedDate() {
        if( formattedDate == null ) {
            StringBuilder dateStringBuilder = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(NumberFormatter.toDisplayTime(lastModified));
            dateStringBuilder.append(calendar.get(Calendar.YEAR));
            dateStringBuilder.append("-");
            dateStringBuilder.append(padTwoDigits(calendar.get(Calendar.MONTH) + 1));
            dateStringBuilder.append("-");
            dateStringBuilder.append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
            dateStringBuilder.append(" ");
            dateStringBuilder.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
            dateStringBuilder.append(":");
            dateStringBuilder.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
            dateStringBuilder.append(":");
            dateStringBuilder.append(padTwoDigits(calendar.get(Calendar.SECOND)));
            formattedDate = dateStringBuilder.toString();
        }
        return formattedDate;
    }
    
    /**
     * Left-pads only single-character values, so 7 becomes "07" while 12 and 123 are returned
     * unchanged.
     */
    private String padTwoDigits(int number) {
        String numberString = String.valueOf(number);
        if( numberString.length() == 1 ) {
            return "0" + numberString;
        } else {
            return numberString;
        }
    }
    
    /**
     * Reads from the file on every call, with no caching.
     */
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.read(file);
    }
    
}

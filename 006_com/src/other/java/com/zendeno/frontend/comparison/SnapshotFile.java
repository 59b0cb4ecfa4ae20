/*
 * Wraps a snapshot file and reads its modification time once, in the constructor, so later changes
 * to the file on disk are not seen. Equality and the hash use only the File, so list lookups
 * elsewhere treat two instances for the same path as one snapshot. The date text is built when
 * first asked for and then cached.
 */
package com.zendeno.frontend.comparison;

import java.io.File;
import java.util.Calendar;

public class SnapshotFile {
    private File file;
    private long lastModified;
    private String dateText;

    public SnapshotFile(File file) {
        this.file = file;
        // File.lastModified gives 0 when the file is missing or cannot be read.
        lastModified = this.file.lastModified();
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SnapshotFile that = (SnapshotFile) o;

        if (!file.equals(that.file)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getName();
    }

    public String getDateText() {
        // Built once, as year-month-day hour:minute:second in the default time zone; Calendar
        // months start at 0, so index 2 plus 1 is written "03".
        if (dateText == null) {
            StringBuffer buffer = new StringBuffer();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastModified);
            buffer.append(calendar.get(Calendar.YEAR));
            buffer.append("-");
            buffer.append(pad(calendar.get(Calendar.MONTH) + 1));
            buffer.append("-");
            buffer.append(pad(calendar.get(Calendar.DAY_OF_MONTH)));
            buffer.append(" ");
            buffer.append(pad(calendar.get(Calendar.HOUR_OF_DAY)));
            buffer.append(":");
            buffer.append(pad(calendar.get(Calendar.MINUTE)));
            buffer.append(":");
            buffer.append(pad(calendar.get(Calendar.SECOND)));
            dateText = buffer.toString();
        }
        return dateText;
    }

    private String pad(int i) {
        String s = String.valueOf(i);
        // Only single-digit values get a leading zero: 7 becomes "07", and 12 stays "12".
        return s.length() == 1 ? "0" + s : s;
    }

}

package com.zendeno.frontend.comparison;

import com.zendeno.core.snapshot.SnapshotInfo;

import java.io.File;
import java.util.Calendar;

/**
 * Objects of this class are stored in the
 * {@link com.zendeno.frontend.comparison.model.SnapshotList} model
 * and contain an associated file object.
 */
public class SnapshotFile {
    private File file;
    private long lastModified;
    private String dateText;

    /**
     * Constructor.
     *
     * @param file the snapshot file.
     */
    public SnapshotFile(File file) {
        this.file = file;
        // The modification time is read once here, so later changes to the file are not reflected.
        lastModified = this.file.lastModified();
    }

    /**
     * @return the file.
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the last modified.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Compares two objects.
     *
     * @param obj the object to compare this object with.
     * @return <code>true</code> if the files are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SnapshotFile lmf = (SnapshotFile) obj;
        // Equality and hash use only the file, so two instances for the same file are equal
        // whatever their timestamps.
        return file.equals(lmf.file);
    }

    /**
     * Returns the hashcode for the object.
     *
     * @return the hashcode.
     */
    public int hashCode() {
        return file.hashCode();
    }

    public String toString() {
        return file.getName();
    }

    /**
     * @return the date text in the format yyyy-MM-dd HH:mm:ss.
     */
    public String getDateText() {
        // Formatted lazily once and cached, using the default time zone; for example month index 0
        // becomes "01".
        if (dateText == null) {
            StringBuilder buffer = new StringBuilder();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastModified);

            // Date
            buffer.append(c.get(Calendar.YEAR));
            buffer.append("-");
            buffer.append(padTwoDigits(c.get(Calendar.MONTH) + 1));
            buffer.append("-");
            buffer.append(padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));

            // Time
            buffer.append(" ");
            buffer.append(padTwoDigits(c.get(Calendar.HOUR_OF_DAY)));
            buffer.append(":");
            buffer.append(padTwoDigits(c.get(Calendar.MINUTE)));
            buffer.append(":");
            buffer.append(padTwoDigits(c.get(Calendar.SECOND)));

            dateText = buffer.toString();
        }

        return dateText;
    }

    /**
     * Pads an integer with 2 digits.
     *
     * @param input the input number.
     * @return the padded number.
     */
    private String padTwoDigits(int input) {
        String s = String.valueOf(input);
        // Single digits get a leading zero, for example 7 becomes "07"; longer values are returned
        // as they are.
        if (s.length() == 1) {
            return "0" + s;
        }
        return s;
    }

    /**
     * @return the snapshot information.
     */
    public SnapshotInfo getInfo() {
        return SnapshotInfo.fromFile(file);
    }

}

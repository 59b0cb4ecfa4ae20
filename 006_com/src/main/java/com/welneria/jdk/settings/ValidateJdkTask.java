package com.welneria.jdk.settings;

/**
 * Refreshes the Java version cell of a JDK row.
 */
class ValidateJdkTask
    implements Runnable
{
    final JdkEntryRow row;

    /**
     * Constructor.
     *
     * @param row
     *        the row to update
     */
    ValidateJdkTask(JdkEntryRow row)
    {
        this.row = row;
    }

    public void run()
    {
        row.table.updateVersionCell(row);
    }
}

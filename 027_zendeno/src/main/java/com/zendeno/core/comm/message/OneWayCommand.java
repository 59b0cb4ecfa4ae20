/*
 * Holds an id and an enabled flag. Both handle and write throw UnsupportedOperationException, so
 * only isEnabled and the inherited id are usable.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * A command that can neither be read nor written.
 */
public class OneWayCommand extends IdentifiedCommand
{
    private boolean enabled;

    public OneWayCommand(long id, boolean enabled)
    {
        super(id);
        this.enabled = enabled;
    }

    public void handle(DataReader in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void write(DataWriter out) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}

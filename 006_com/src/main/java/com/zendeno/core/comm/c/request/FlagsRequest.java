/*
 * Write-only request that appends seven booleans after the data written by BooleanField, in a
 * fixed order the reading side must match. Reading is not supported and throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.BooleanField;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class FlagsRequest extends BooleanField
{
    private boolean enabled;
    private boolean inclusive;
    private boolean sampled;
    private boolean withStacks;
    private boolean verbose;
    private boolean compact;
    private boolean withLocks;

    /**
     * Defaults to true; only the first constructor overrides it.
     */
    private boolean active = true;

    /**
     * Leaves withStacks, sampled and withLocks false and always sets compact to true.
     */
    public FlagsRequest(boolean enabled, boolean inclusive, boolean verbose, boolean active)
    {
        super();
        this.enabled = enabled;
        this.inclusive = inclusive;
        this.verbose = verbose;
        this.active = active;
        this.compact = true;
    }

    /**
     * Leaves enabled and verbose false, and active keeps its default of true.
     */
    public FlagsRequest(boolean inclusive, boolean withStacks, boolean withLocks, boolean sampled, boolean compact)
    {
        this.inclusive = inclusive;
        this.withStacks = withStacks;
        this.withLocks = withLocks;
        this.compact = compact;
        this.sampled = sampled;
    }

    @Override
    public void read(DataReader reader, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * active is not written by write; it is only exposed locally through this getter.
     */
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void write(DataWriter writer, int version) throws IOException
    {
        // Parent data comes first. The full wire order is parent data, enabled, verbose,
        // inclusive, sampled, withStacks, withLocks, compact.
        super.write(writer, version);

        writer.writeBoolean(enabled);
        writer.writeBoolean(verbose);

        writer.writeBoolean(inclusive);
        writer.writeBoolean(sampled);
        writer.writeBoolean(withStacks);
        writer.writeBoolean(withLocks);
        writer.writeBoolean(compact);
    }
}

/*
 * Sends a list of class-descriptor ids with two mode flags. Type byte 5 comes after the empty
 * BaseMessage part, then inclusive and flagB. Each id follows a 1 byte, and a 0 byte ends the
 * list. flagC is kept only in memory and is never written.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Collection;

public class ClassDescMessage extends BaseMessage {

    private static final int TYPE = 5;

    private boolean inclusive;
    private boolean flagB;
    private boolean flagC;
    private Collection<Long> classDescs;

    public ClassDescMessage(int mode, Collection<Long> classDescs, boolean inclusive,
            boolean flagB, boolean flagC) {
        // Delegates to the four-argument constructor, so the check on inclusive and flagB runs
        // here too before flagC is set.
        this(mode, classDescs, inclusive, flagB);
        this.flagC = flagC;
    }

    public ClassDescMessage(int mode, Collection<Long> classDescs, boolean inclusive,
            boolean flagB) {
        super(mode);
        this.classDescs = classDescs;
        this.inclusive = inclusive;
        this.flagB = flagB;

        // Rejects inclusive and flagB both true. Every other pair of flags is accepted.
        if (inclusive && flagB) {
            throw new IllegalArgumentException("classDescs can only be used in inclusive mode");
        }
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        // Sent as one byte, so the constant must fit in a byte for a reader to see the same value.
        dataOutput.writeByte(TYPE);
        dataOutput.writeBoolean(inclusive);
        dataOutput.writeBoolean(flagB);

        // Each id is preceded by a 1 byte, the list ends with a 0 byte
        for (Long classDesc : classDescs) {
            dataOutput.writeByte(1);
            dataOutput.writeId(classDesc);
        }
        dataOutput.writeByte(0);
    }

    public Collection<Long> getClassDescs() {
        return classDescs;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public boolean isFlagB() {
        return flagB;
    }
}

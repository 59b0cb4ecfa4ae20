/*
 * Sends type byte 7, an id and two booleans, after the BaseMessage part, which writes nothing.
 * read throws, so this class is only written. The id is a boxed Long and is passed to writeId as
 * is.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class IdFlagsMessage extends BaseMessage {

    private static final int TYPE = 7;

    private Long id;
    private boolean flag1;
    private boolean flag2;

    public IdFlagsMessage(int mode, Long id, boolean flag1, boolean flag2) {
        super(mode);
        this.id = id;
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        // The base part goes first, so the TYPE byte always follows whatever BaseMessage.write writes.
        super.write(dataOutput);

        dataOutput.writeByte(TYPE);
        // The id follows the type byte directly, and the two flags follow it in constructor order.
        dataOutput.writeId(id);
        dataOutput.writeBoolean(flag1);
        dataOutput.writeBoolean(flag2);
    }

    public Long getId() {
        return id;
    }

    public boolean isFlag1() {
        return flag1;
    }

    public boolean isFlag2() {
        return flag2;
    }
    
}

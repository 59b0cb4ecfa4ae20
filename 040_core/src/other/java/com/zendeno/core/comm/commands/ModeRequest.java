package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;

/**
 * Profile request with no node data that appends two booleans.
 */
public class ModeRequest extends ProfileRequest {

    private FilteredClassesMode mode;
    private boolean flag;

    public ModeRequest(boolean b, GroupingLevel gl, ObjectLiveness ol, ReferenceList ctn, boolean invert, ClassFilter cf, FilteredClassesMode mode, boolean b2) {
        super(b, gl, ol, ctn, null, invert, cf);
        this.mode = mode;
        this.flag = b2;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        // The mode is reduced to one boolean: true only for ADD_FILTERED_CLASSES_TO_CALLING_CLASS,
        // so every other mode is sent as false.
        writer.writeBoolean(mode == FilteredClassesMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
        writer.writeBoolean(flag);
    }
}

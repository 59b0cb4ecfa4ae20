/*
 * List message whose helper adds one entry holding a single LongFlagCommand inside an immutable
 * singleton list.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.core.comm.command.LongFlagCommand;

import java.util.Collections;

public class SingleEntryListMessage extends AbstractListMessage {
    public void addSingleEntry(long key, long value, boolean flag) {
        addEntry(key, Collections.singletonList(new LongFlagCommand(value, flag)));
    }
}

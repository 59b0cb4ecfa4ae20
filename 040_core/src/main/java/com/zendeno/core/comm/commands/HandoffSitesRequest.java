/*
 * Sends a SimpleRequest plus a set of handoff kinds, written as a count followed by each kind's
 * id.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.util.EnumSet_;

public class HandoffSitesRequest extends SimpleRequest {

    private EnumSet_<HandoffKind> options;

    public HandoffSitesRequest(boolean b, EnumSet_<HandoffKind> options) {
        super(b);
        this.options = options;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);

        // A null set is written as count 0, the same as an empty set. A set of AWT and
        // THREAD_START writes 2, then ids 3 and 1 in the set's iteration order.
        if(options == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(options.size());
            for (HandoffKind handoffKind : options) {
                writer.writeInt(handoffKind.getId());
            }
        }
    }
}

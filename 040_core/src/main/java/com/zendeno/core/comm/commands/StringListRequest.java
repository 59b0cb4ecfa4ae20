/*
 * Adds a list of strings to a SimpleRequest, written after its fields as the list size and then
 * each string in list order.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class StringListRequest extends SimpleRequest {

    private List<String> names;

    public StringListRequest(boolean onoff, List<String> names){
        super(onoff);
        this.names = names;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        // An empty list writes only the count 0, and a null list fails here with a
        // NullPointerException.
        writer.writeInt(names.size());
        for(String name : names) {
            writer.writeUTF(name);
        }
    }
}

/*
 * Sends the fields of SimpleRequest, followed by a list of strings written as an int count and
 * then each string.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;

import java.io.IOException;
import java.util.List;

public class StringListRequest extends SimpleRequest {
    private List<String> values;

    public StringListRequest(boolean flag, List<String> values) {
        super(flag);
        this.values = values;
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        super.writeTo(h1, version);
        // The list must not be null, since size() is called on it directly; an empty list is
        // written as a count of 0.
        h1.writeInt(values.size());
        for (String value : values) {
            h1.writeUTF(value);
        }
    }
}

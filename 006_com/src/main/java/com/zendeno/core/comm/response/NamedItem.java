/*
 * An int code and a name, read in that order straight from the stream by the constructor, which
 * passes on any IOException.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class NamedItem {
    private int code;
    private String name;

    public NamedItem(DataReader dataReader) throws IOException {
        code = dataReader.readInt();
        name = dataReader.readUTF();
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

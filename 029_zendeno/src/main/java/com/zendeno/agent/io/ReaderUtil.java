package com.zendeno.agent.io;

import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the strings written by {@link com.zendeno.agent.util.DataUtil#writeLargeString}: an int length,
 * -1 for null, then that many UTF-8 bytes.
 */
public class ReaderUtil {

    public static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

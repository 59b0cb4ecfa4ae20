package com.zendeno.core.comm;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The data stream the agent's answers are read from.
 */
public class CommInputStream extends DataInputStream {

    public CommInputStream(InputStream in) {
        super(in);
    }
}

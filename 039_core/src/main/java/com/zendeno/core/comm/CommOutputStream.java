package com.zendeno.core.comm;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The data stream the requests to the agent are written to.
 */
public class CommOutputStream extends DataOutputStream {

    public CommOutputStream(OutputStream out) {
        super(out);
    }
}

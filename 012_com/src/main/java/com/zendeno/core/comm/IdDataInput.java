package com.zendeno.core.comm;

import java.io.DataInput;
import java.io.IOException;

/**
 * extends the DataInput interface with methods 
 * that allow the reading of externally defined 
 * ids
 */
public interface IdDataInput extends DataInput {

    /**
     * reads a single id from the data stream
     * @return the id read
     */
    public long readId() throws IOException;
    
    /**
     * reads a single id from the data stream
     * @param idSize size of the id in bytes
     * @return the id read formatted as a long
     */
    public long readIdOfSize(int idSize) throws IOException;
}
